package com.dorvitor.english;

/**
 * Builds the track info text from loaded stream info. It then replaces progress dialog 3 with info
 * dialog 2.
 */
final class TrackInfoCallback8 implements StreamInfoListener2 {
    final Audio63460 audio;
    final AudioItem item;
    
    TrackInfoCallback8(final Audio63460 outerInstance, final AudioItem     inItem) { 
        this.audio = outerInstance;
        item = inItem;
        }

    /**
     * Updates the track information dialog's text
     */
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
		audio.removeDialog(3);
		audio.clearPendingItem();
		
		// The shared empty instance is compared by identity and, like null, means no stream info.
		if(null != streamInfo && streamInfo != StreamInfo.empty()) {
			final String newLine = System.getProperty("line.separator");
				// With a stream title, the text is the item title, a blank line, then the stream
				// title.
				if(streamInfo.getSongTitle().length() > 0) {
					audio.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
				} else {
					audio.trackInfoTitle = item.getTitle();
				}
				// Show the status, the current, peak and maximum listeners
				// and the bitrate, one per line
				final StringBuilder status = new StringBuilder();
				// Any non-zero status counts as online.
				final boolean streaming = streamInfo.getStatus() != 0;
				if(streaming) {
					status.append(audio
							.getString(R.string.metadata_status_online));
					status.append(newLine);
				} else {
					status.append(audio
							.getString(R.string.metadata_status_offline));
					status.append(newLine);
				}
				status.append(audio.getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())));
				status.append(newLine);
				status.append(audio.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.getPeakListeners())));
				status.append(newLine);
				status.append(audio.getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.getMaxListeners())));
				status.append(newLine);
				status.append(audio.getString(R.string.metadata_bitrate,
					Integer.valueOf(streamInfo.getBitrate())));
				audio.trackInfoStatus = status.toString();
			// Stream info has no artist, album or year, so these are cleared to drop values from
			// an earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			// Show no metadata
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoStatus = "";
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Both branches take the description from the item.
		audio.trackInfoDescription = item.getComment();
		audio.formatTrackInfo();
		// Set before the dialog is shown so its cancel and click listeners can clear it.
		audio.showingTrackInfo = true;
		
		// Drop the finished track info task
		audio.clearInfoTask();
		
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
