/*
 * Runs after reading an item's metadata failed. It closes dialog 3 and drops the pending item and
 * metadataTask. It then fills the player's track-info fields from the item alone, leaving artist,
 * album, year and shoutcast blank, before it opens dialog 2 and logs the fallback.
 */
package com.dorvitor.english;

/** Shows the track info dialog without metadata after reading it failed (Audio63468). */
final class Audio63468ErrorInfoTask implements Runnable {
	final Audio63468 audioPlayer;
	final AudioItem item;
	
	Audio63468ErrorInfoTask(Audio63468 player, AudioItem playItem) {
		this.audioPlayer = player;
		this.item = playItem;
	}
	
	@Override public void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.pendingTrackInfoItem = null;
		audioPlayer.metadataTask = null;
		audioPlayer.trackInfoTitle = item.getTitle();
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.getComment();
		// Resetting the scroll makes the scroll task open the dialog at the top instead of at an
		// earlier track's offset.
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
