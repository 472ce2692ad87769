package com.dorvitor.english;

/**
 * Track info load callback implementation.
 */
final class TrackInfoLoadCallback implements MetadataCallback4
{
	/** Parent audio instance. */
    private final Audio63650 audio;
	
	/** Reference to track item for which info was loaded. */
	private final AudioItem item;
	
	/**
	 * Creates a new TrackInfoLoadCallback instance.
	 * @param audio Parent audio instance.
	 * @param item Reference to track item for which info was loaded.
	 */
	TrackInfoLoadCallback(final Audio63650 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    /**
     * Called when metadata for a track has been loaded.
     * @param trackMetadata The track metadata.
     */
    @Override
    public void onMetadataLoaded(final TrackMetadata trackMetadata)
    {
    	// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
    	audio.removeDialog(3);
    	
    	// Clear the track info task.
    	audio.clearTrackInfoTask();
    	
    	audio.trackInfoTitle = item.getTitle();              
        
        // Missing metadata still shows the dialog. Artist, album and year become empty strings
        // rather than null, and the title and comment always come from the item.
        if (trackMetadata != null)
        {
        	audio.trackInfoArtist = trackMetadata.getArtist();
        	audio.trackInfoAlbum = trackMetadata.getAlbum();
        	audio.trackInfoYear = trackMetadata.getYear();
        }
        else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        
        // These fields are shared with stream info, so the stream status text is blanked here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoComment = item.getComment();
        
        audio.resetTrackInfoScrollY();
        // The cancel and click listeners reset this flag.
        audio.showingTrackInfo = true;
        
        audio.clearTrackInfoItem();
          
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
