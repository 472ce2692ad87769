package com.dorvitor.english;

/**
 * Fills the Audio63630 track info fields from stream info and reopens dialog 2. With null or the
 * shared StreamInfo.empty() instance, only the item title and details are shown, and the stream
 * text is empty.
 */
final class ShowOnlineTrackInfoListener implements StreamInfoListener2 {
	private final Audio63630 activity;
	private final AudioItem item;
	
	ShowOnlineTrackInfoListener(Audio63630 audiobrowse, AudioItem item) {
		this.activity = audiobrowse;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		// Dialog 3 is removed and the blinking stopped first, on both the data and the no-data
		// path.
		activity.removeDialog(3);
		Audio63630.clearTrackInfoTask(activity);

		// Append shoutcast data to the track information dialog.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {

			// Build track title
			final String eol = System.getProperty("line.separator");
			// An empty stream title keeps the plain item title. Otherwise the two are joined by a
			// blank line, e.g. "Title" + eol + eol + "Song".
			if (streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + eol + eol
						+ streamInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			final StringBuilder trackInfoShoutcastBuilder = new StringBuilder();

			// Server Status
			if (streamInfo.getStatus() != 0) {
				// Any nonzero status counts as online; only 0 shows offline.
				trackInfoShoutcastBuilder.append(activity
						.getString(R.string.metadata_status_online))
						.append(eol);
			} else {
				trackInfoShoutcastBuilder.append(activity
						.getString(R.string.metadata_status_offline))
						.append(eol);
			}

			// Current Listeners
			final int uniqueCurrentListeners = streamInfo
					.getUniqueListeners();
			final int currentListeners = streamInfo.getCurrentListeners();
			trackInfoShoutcastBuilder.append(activity.getString(
							R.string.metadata_current_listeners,
							currentListeners, uniqueCurrentListeners))
					.append(eol);

			// Peak Listeners
			final int peakListeners = streamInfo.getPeakListeners();
			trackInfoShoutcastBuilder
					.append(activity.getString(
							R.string.metadata_peak_listeners,
							peakListeners)).append(eol);

			// Maximum Listeners
			final int maxListeners = streamInfo.getMaxListeners();
			trackInfoShoutcastBuilder.append(activity.getString(
					R.string.metadata_max_listeners, maxListeners)).append(eol);

			// Stream Bitrate
			final int bitrate = streamInfo.getBitrate();
			// The bitrate line gets no trailing eol, so the built text never ends with a line
			// break.
			trackInfoShoutcastBuilder.append(activity.getString(
					R.string.metadata_bitrate, bitrate));

			// Store updated track info
			activity.trackInfoShoutcast = trackInfoShoutcastBuilder.toString();
        } else {
			// Store updated track info
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		// Clear track info ID3
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		// Update track details
		activity.trackInfoDescription = item.getComment();
		// Artist, album and year were cleared just above on both paths, so values from an earlier
		// lookup don't linger. resetTrackInfoScrollY runs only after every field is set and before
		// the dialog is rebuilt.
		Audio63630.resetTrackInfoScrollY(activity);

		// Show dialog again
		activity.showingTrackInfo = true;
		Audio63630.clearTrackInfoItem(activity);
		activity.showDialog(2);

		// Track analytics event
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
