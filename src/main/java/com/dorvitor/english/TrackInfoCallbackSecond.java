/*
 * Turns a stream-info result for one track into the activity's track-info fields and shows dialog
 * 2. It removes dialog 3, clears gettingTrackItem and infoTask, builds the title and stream
 * summary, and blanks artist, album and year. It then copies the track's comment and resets the
 * scroll position before showing the dialog.
 */
package com.dorvitor.english;

final class TrackInfoCallbackSecond implements StreamInfoListener2 {

	final Audio63647 activity;
	final AudioItem track;
	
	// Constructor
	
	TrackInfoCallbackSecond(Audio63647 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
	
    // Events

	@Override
	public void onStreamInfo(StreamInfo shoutcast) {
    	
        activity.removeDialog(3);
        activity.gettingTrackItem = null;
        
    	// Null, or the same object as StreamInfo.empty(), yields just the track title and an empty
    	// stream summary.
    	if ((shoutcast == null) || (shoutcast == StreamInfo.empty())) {
    		activity.trackInfoTitle = track.getTitle();
    		activity.trackInfoShoutcast = "";
    	} else {
    		final String lineEnding = System.getProperty("line.separator");
    		
    		// A non-empty song title is appended after two line separators. For example, title T
    		// and song S become T, a blank line, then S.
    		if (shoutcast.getSongTitle().length() > 0) {
    			activity.trackInfoTitle =
                        track.getTitle()
                        + lineEnding
                        + lineEnding
                        + shoutcast.getSongTitle();
    		} else {
    			activity.trackInfoTitle = track.getTitle();
    		}

            // Status nonzero shows online and zero offline. Listener counts, peak, maximum and
            // bitrate follow on their own lines, joined with the platform line separator.
            activity.trackInfoShoutcast =
                    ((shoutcast.getStatus() != 0) ?
                            activity.getString(R.string.metadata_status_online) :
                            activity.getString(R.string.metadata_status_offline))
                    + lineEnding
                    + activity.getString(R.string.metadata_current_listeners,
                            shoutcast.getCurrentListeners(), shoutcast.getUniqueListeners())
                    + lineEnding
                    + activity.getString(R.string.metadata_peak_listeners,
                            shoutcast.getPeakListeners())
                    + lineEnding
                    + activity.getString(R.string.metadata_max_listeners,
                            shoutcast.getMaxListeners())
                    + lineEnding
                    + activity.getString(R.string.metadata_bitrate, shoutcast.getBitrate());
    	}
        
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = track.getComment();
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // infoTask is cleared as the dialog opens, marking the lookup finished.
        activity.infoTask = null;
        activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                "7.html");
    }
}
