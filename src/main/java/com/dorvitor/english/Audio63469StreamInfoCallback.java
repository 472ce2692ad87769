/*
 * Handles stream information for an item. It closes wait dialog 3 and builds the title and a
 * status block from the stream data. It also blanks artist, album and year and stores the URI,
 * then shows dialog 2 and logs the event.
 */
package com.dorvitor.english;

/** Shows the track info dialog once the stream information has been received (Audio63469). */
final class Audio63469StreamInfoCallback implements StreamInfoListener2 {
	final Audio63469 audioPlayer;
	final AudioItem item;
	
	Audio63469StreamInfoCallback(Audio63469 player, AudioItem item) {
		this.audioPlayer = player;
		this.item = item;
	}
	
	@Override public void onStreamInfo(StreamInfo streamInfo) {
		audioPlayer.removeDialog(3);		
		audioPlayer.clearPendingItem();
		// Null or the shared empty StreamInfo, which is compared by reference, falls back to the
		// bare item title with no status block.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String delimiter = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// For example, "Radio" and song "Song" give "Radio", a blank line, then "Song",
				// with the platform line separator.
				audioPlayer.trackInfoTitle = item.getTitle() + delimiter + delimiter + streamInfo.getSongTitle();
			} else {
				audioPlayer.trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the separator with none after the last: online when status is
			// nonzero, then current and unique listeners, peak, maximum and bitrate.
			audioPlayer.trackInfoShoutcast = (
				(streamInfo.getStatus() != 0 ? audioPlayer.getString(R.string.metadata_status_online) : audioPlayer.getString(R.string.metadata_status_offline)) + delimiter
				+ audioPlayer.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())) + delimiter
				+ audioPlayer.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())) + delimiter
				+ audioPlayer.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())) + delimiter
				+ audioPlayer.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()))
			);
		} else {
			audioPlayer.trackInfoTitle = item.getTitle();
			audioPlayer.trackInfoShoutcast = "";
		}
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoUrl = item.getUri();
		audioPlayer.updateTrackInfoFields();
		audioPlayer.showingTrackInfo = true;
		// Clearing the task after the fields are set ends the cancellable window of the wait
		// dialog.
		audioPlayer.clearInfoTask();
		audioPlayer.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
