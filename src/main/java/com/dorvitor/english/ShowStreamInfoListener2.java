/*
 * Turns stream status for an item into the track-info dialog on an Audio63461 screen. The title,
 * the optional song title and a listener summary are filled in, and the other detail fields are
 * blanked. It then clears the pending lookup, resets the scroll, swaps dialog 3 for dialog 2 and
 * logs an analytics event. When no status arrives, the dialog shows just the item's title and
 * comment.
 */
package com.dorvitor.english;

final class ShowStreamInfoListener2 implements StreamInfoListener2 {
	final Audio63461 audio;
	final AudioItem item;

	ShowStreamInfoListener2(Audio63461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		// Both null and the StreamInfo.empty() instance, matched by reference, fall to the
		// title-only branch.
		if (info != null && info != StreamInfo.empty()) {
			String eol = System.getProperty("line.separator");
			// Example: with a song title, the result is the item title, a blank line, then the
			// song title; otherwise just the item title.
			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + eol + eol + info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			// Five separator-joined lines from string resources: online if status is non-zero,
			// else offline; then current/unique listeners, peak, max, and bitrate.
			audio.trackInfoShoutcast = (info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + eol +
					audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) + eol +
					audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())) + eol +
					audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())) + eol +
					audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
