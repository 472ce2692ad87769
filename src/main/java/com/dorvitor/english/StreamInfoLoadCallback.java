package com.dorvitor.english;

/**
 * Stream info load callback implementation.
 */
final class StreamInfoLoadCallback implements StreamInfoListener2
{
	/** Parent audio instance. */
    private final Audio63651 audio;
	
	/** Reference to track item for which info was loaded. */
	private final AudioItem item;
	
	/**
	 * Creates a new StreamInfoLoadCallback instance.
	 * @param audio Parent audio instance.
	 * @param item Reference to track item for which info was loaded.
	 */
	StreamInfoLoadCallback(final Audio63651 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    /**
     * Called when metadata for a stream has been loaded.
     * @param streamInfo The shoutcast stream metadata.
     */
    @Override
    public void onStreamInfo(final StreamInfo streamInfo)
    {
    	audio.removeDialog(3);
    	
    	// Cancel loading timer.
    	audio.trackInfoItem = null;
    	
        // Both null and the StreamInfo.empty() instance (compared by reference) fall back to the
        // plain item title.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
        	final String lineSep = System.getProperty("line.separator");
        	
        	// A non-empty song title goes after a blank line. Example: "Radio" and "Song" give
        	// "Radio", "", "Song".
        	if (streamInfo.getSongTitle().length() > 0)
        	audio.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
        	else
        	audio.trackInfoTitle = item.getTitle();
        	
        	// Builds five lines. A nonzero status shows as online. Then come current and total
        	// listeners, peak, max, and bitrate.
        	audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : 
        		audio.getString(R.string.metadata_status_offline)) + lineSep + 
        		audio.getString(R.string.metadata_current_listeners, 
        		Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())) + lineSep + 
        		audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())) + lineSep + 
        		audio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())) + lineSep + 
        		audio.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));
        }
        else
        {
        	audio.trackInfoTitle = item.getTitle();
        	audio.trackInfoShoutcast = "";
        }
        
		// Streams never carry artist, album or year, so these are always blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getComment();
        
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.trackInfoTask = null;
        
        audio.showDialog(2);
        // The event label tells stream info apart from file metadata.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
