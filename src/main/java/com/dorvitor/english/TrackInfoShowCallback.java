/*
 * Turns stream info into the track-info dialog. It closes dialog 3, sets the title and a status
 * block, blanks artist, album and year, keeps the item comment, resets scroll, shows dialog 2 and
 * logs an event.
 */
package com.dorvitor.english;

final class TrackInfoShowCallback implements StreamInfoListener2 {
	private final AudioItem item; private final Audio63467 audio;
	TrackInfoShowCallback(final Audio63467 audio, final AudioItem item) { this.audio=audio; this.item=item; }

	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3); audio.trackInfoItem = null;
		// Null or empty info falls back to the item title alone with no status lines.
		if(info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// The song title goes after two line separators, so it appears under the item title
			// with a blank line between them.
			if(info.getSongTitle().length() > 0) audio.trackTitle = item.getTitle()+separator+separator+info.getSongTitle();
			else audio.trackTitle = item.getTitle();
			// Status is online when getStatus is non-zero, followed by one line each for
			// listeners, peak, max and bitrate.
			audio.trackShoutcast = ((info.getStatus()!=0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + separator
				+ audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator
				+ audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator
				+ audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator
				+ audio.getString(R.string.metadata_bitrate, info.getBitrate());
		} else { audio.trackTitle = item.getTitle(); audio.trackShoutcast = ""; }
		audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = ""; audio.trackDescription = item.getComment();
		audio.trackInfoScrollY = 0; audio.showingTrackInfo = true; audio.infoTask = null; audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
