/*
 * Receives stream info for an item, closes dialog 3 and fills the activity's track-info fields
 * before showing dialog 2. Without info the title is just the item title and the stream text is
 * empty. Otherwise any song title is added after a blank line, and the stream text lists status,
 * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are cleared, and
 * the source is set to the item URI.
 */
package com.dorvitor.english;

final class ShoutcastInfoCallback3 implements StreamInfoListener2 {
	
	final Audio63497 audio;
	final AudioItem item;

	ShoutcastInfoCallback3(Audio63497 a, AudioItem item) {
		this.audio = a;
		this.item = item;
	}

	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		Audio63497.clearPendingItem(audio);

		// Both null and the shared empty instance count as no info.
		if (info == null || info == StreamInfo.empty()) {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + separator + separator
						+ info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}

			// A status of 0 reads as offline; any other value reads as online.
			audio.trackInfoShoutcast = ((info.getStatus() == 0) ? audio
					.getString(R.string.metadata_status_offline) : audio
					.getString(R.string.metadata_status_online))
					+ separator
					+ audio.getString(R.string.metadata_current_listeners, Integer
							.valueOf(info.getCurrentListeners()), Integer
							.valueOf(info.getUniqueListeners()))
					+ separator
					+ audio.getString(R.string.metadata_peak_listeners, Integer
							.valueOf(info.getPeakListeners()))
					+ separator
					+ audio.getString(R.string.metadata_max_listeners, Integer
							.valueOf(info.getMaxListeners()))
					+ separator
					+ audio.getString(R.string.metadata_bitrate, Integer
							.valueOf(info.getBitrate()));
		}

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoSource = item.getUri();

		Audio63497.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;

		Audio63497.clearInfoTask(audio);
		audio.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
				"7.html");
	}
}
