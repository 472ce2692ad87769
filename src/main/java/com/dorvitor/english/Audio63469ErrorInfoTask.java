/*
 * Fallback for a failed metadata read. It closes dialog 3, clears the pending item and task
 * through the player's helpers, and fills the track-info fields from the item with blank artist,
 * album, year and shoutcast. It also stores the item's URI, then opens dialog 2.
 */
package com.dorvitor.english;

/** Shows the track info dialog without metadata after reading it failed (Audio63469). */
final class Audio63469ErrorInfoTask implements Runnable {
	final Audio63469 audioPlayer;
	final AudioItem item;
	
	Audio63469ErrorInfoTask(Audio63469 player, AudioItem item) {
		this.audioPlayer = player;
		this.item = item;
	}
	
	@Override public void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.clearPendingItem();
		audioPlayer.clearInfoTask();
		audioPlayer.trackInfoTitle = item.getTitle();
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoUrl = item.getUri();
		// Called only after every field above is assigned and before showDialog, so the dialog is
		// built from the finished values.
		audioPlayer.updateTrackInfoFields();
		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
