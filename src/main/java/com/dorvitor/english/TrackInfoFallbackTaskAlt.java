/*
 * Shows the track info dialog without metadata. It closes dialog 3, clears the pending task and
 * item, keeps only the title and URI, empties the other fields, and logs the error case to
 * analytics.
 */
package com.dorvitor.english;

final class TrackInfoFallbackTaskAlt implements Runnable {
	final Audio63621	player;
	final AudioItem					item;
	
	TrackInfoFallbackTaskAlt(Audio63621 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.clearTrackInfoTask();
		player.clearTrackInfoItem();
		player.trackTitle = item.getTitle();
		player.trackYear = "";
		player.metaArtist = "";
		player.metaAlbum = "";
		player.trackShoutcast = "";
		player.trackDescription = item.getUri();
		player.resetTrackInfoScroll();
		player.trackInfoShowing = true;
		player.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
