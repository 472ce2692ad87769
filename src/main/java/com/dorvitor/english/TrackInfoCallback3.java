/*
 * Turns stream info for an item into the track-info dialog. It removes dialog 3, clears the task,
 * builds the title and a multi-line stream status text, blanks album, artist and year, takes the
 * comment from the item, resets the scroll, marks the info as showing, clears the pending item and
 * opens dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoCallback3 implements StreamInfoListener2 {

	TrackInfoCallback3 (Audio63632 audio63632, AudioItem audioItem) {
		activity = audio63632;
		item = audioItem;
	}

	public void onStreamInfo (StreamInfo streamInfo) {

		activity.removeDialog(3);

		activity.clearTrackInfoTask(activity);

		// A null result or the StreamInfo.empty() instance, compared by identity, gives just the
		// item title and no status text.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {

			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";

		} else {
			// The platform line separator joins all the lines built below.
			final String newLine = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {

				// Example: item title "Radio" and song "Tune" give "Radio", a blank line, then
				// "Tune"; an empty song title leaves just "Radio".
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();

			} else {
				activity.trackInfoTitle = item.getTitle();
			}

			// Status reads online for any non-zero value and offline for 0, followed by one line
			// each for current and unique listeners, peak, maximum and bitrate, each from a
			// formatted string resource.
			activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
					+ newLine
					+ activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())
					+ newLine
					+ activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())
					+ newLine
					+ activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())
					+ newLine
					+ activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}

		activity.trackInfoAlbum = "";
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoComment = item.getComment();

		activity.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;

		// The pending item is cleared only after the fields are filled, right before dialog 2
		// opens.
		activity.clearTrackInfoItem(activity);
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");

	}

	private final Audio63632 activity;

	private final AudioItem item;

}
