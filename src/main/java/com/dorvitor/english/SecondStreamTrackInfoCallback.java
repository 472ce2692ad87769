package com.dorvitor.english;

final class SecondStreamTrackInfoCallback implements StreamInfoListener2 {

	/** Reference to the host component. */
	final PlayerActivityV2 audio;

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
	SecondStreamTrackInfoCallback(PlayerActivityV2 host, AudioItem audioItem) {
		audio = host;
		item = audioItem;
	}


	/**
	 * Removes dialog 3 and ends the loading state first. Dialog 2 opens only after all info fields
	 * are set and updateTrackInfo has run.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		String newline = System.getProperty("line.separator");
		audio.removeDialog(3);

		audio.finishInfoLoading();
		// StreamInfo.none() is checked by identity and treated the same as null.
		if (streamInfo != null && streamInfo != StreamInfo.none()) {
			if (streamInfo.getDescription().length() > 0) {
				// The description is placed after a blank line, e.g. "Title" + sep + sep + "Desc".
				audio.infoTitle = item.getTitle() + newline + newline + streamInfo.getDescription();
			} else {
				audio.infoTitle = item.getTitle();
			}
			// Format a string with the stream server information
			audio.infoShoutcast = (streamInfo.getServerStatus() != 0 ? audio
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
		audio.infoUrl = item.getUrl();

		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetInfoTask();
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
