package com.dorvitor.english;

final class SecondStreamTrackInfoCallback implements StreamInfoListener2 {

	/** Reference to the host component. */
	final Audio63644 audio;

	/** The audio item whose information to retrieve. */
	final AudioItem item;


	/**
	 * Call-back implementation for receiving stream information.
	 * 
	 * Shows the track information dialog with the stream server details, or
	 * with only the title and URL if no stream information is available.
	 * 
	 * @param host
	 *            the component to initialize with.
	 * @param audioItem
	 *            that represents the track whose information is needed.
	 */
	SecondStreamTrackInfoCallback(Audio63644 host, AudioItem audioItem) {
		audio = host;
		item = audioItem;
	}


	/**
	 * Removes dialog 3 and ends the loading state first. Dialog 2 opens only after all info fields
	 * are set and the scroll offset is reset.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		String newline = System.getProperty("line.separator");
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		// StreamInfo.empty() is checked by identity and treated the same as null.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			if (streamInfo.getSongTitle().length() > 0) {
				// The description is placed after a blank line, e.g. "Title" + sep + sep + "Desc".
				audio.infoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
			} else {
				audio.infoTitle = item.getTitle();
			}
			// Format a string with the stream server information
			audio.infoShoutcast = (streamInfo.getStatus() != 0 ? audio
					.getString(R.string.metadata_status_online) : audio
					.getString(R.string.metadata_status_offline))
					+ newline
					+ audio.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo
							.getCurrentListeners()),
							Integer.valueOf(streamInfo.getUniqueListeners()))
					+ newline
					+ audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners()))
					+ newline
					+ audio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners()))
					+ newline
					+ audio.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));

		} else {
			audio.infoTitle = item.getTitle();
			audio.infoShoutcast = "";
		}
		// Streams carry no artist, album or year, so these fields are always emptied.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoDescription = item.getUri();

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
