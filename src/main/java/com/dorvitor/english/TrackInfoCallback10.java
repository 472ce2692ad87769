/*
 * Fills the track-info fields from stream info and shows dialog 2. It closes dialog 3, clears the
 * pending item, builds the title and a status block from the info, blanks artist, album and year,
 * resets scroll and logs an event.
 */
package com.dorvitor.english;

final class TrackInfoCallback10 implements StreamInfoListener2 {
	private final AudioItem item; private final Audio63468 audio;
	TrackInfoCallback10(final Audio63468 audio, final AudioItem item) { this.audio=audio; this.item=item; }

	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3); audio.pendingTrackInfoItem = null;

		// A null or empty info leaves only the item title and an empty status block.
		if(info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is appended below the item title after a blank line, giving
			// "Title", blank line, "Song".
			if(info.getSongTitle().length() > 0) audio.trackInfoTitle = item.getTitle()+separator+separator+info.getSongTitle();
			else audio.trackInfoTitle = item.getTitle();
			// Five lines joined by the line separator: online or offline (status non-zero means
			// online), current and unique listeners, peak, max, and bitrate.
			audio.trackInfoShoutcast = ((info.getStatus()!=0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + separator
				+ audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator
				+ audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator
				+ audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator
				+ audio.getString(R.string.metadata_bitrate, info.getBitrate());
		} else { audio.trackInfoTitle = item.getTitle(); audio.trackInfoShoutcast = ""; }
		audio.trackInfoArtist = ""; audio.trackInfoAlbum = ""; audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getComment(); audio.trackInfoScrollY = 0; audio.showingTrackInfo = true;
		audio.metadataTask = null; audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
