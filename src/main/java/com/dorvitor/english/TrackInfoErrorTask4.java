package com.dorvitor.english;

/**
 * Track info callback method for display in case of error.
 */
final class TrackInfoErrorTask4 implements Runnable
{
	/** Parent audio instance. */
    private final Audio63650 audio;
	
	/** Reference to track item for which info was loaded. */
	private final AudioItem item;
	
	/**
	 * Creates a new TrackInfoErrorTask instance.
	 * @param audio Parent audio instance.
	 * @param item Reference to track item for which info was loaded.
	 */
	TrackInfoErrorTask4(final Audio63650 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run()
	{          
    	// Same sequence as a successful load, but with artist, album and year blank. Only the
    	// item's title and comment are shown.
    	audio.removeDialog(3);
    	
    	// Clear the track info task.
    	audio.clearTrackInfoTask();
        
    	audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoComment = item.getComment();
        
        audio.resetTrackInfoScrollY();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label tells this error path apart from a normal metadata load.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
