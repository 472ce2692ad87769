/*
 * Shows dialog 2 with only the item's title and comment. It removes dialog 3, clears trackInfoItem
 * and trackInfoTask, and empties artist, album, year and status text. It also resets the saved
 * scroll to the top and records an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable21 implements Runnable {
	final Audio63479 activity;
	final AudioItem item;
	
	TrackInfoErrorRunnable21(Audio63479 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();			
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
