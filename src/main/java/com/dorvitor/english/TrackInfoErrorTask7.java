/*
 * Shows the track-info dialog using only the item's own title and comment. First it closes dialog
 * 3 and clears the pending item and info task. Artist, album, year and stream text are emptied,
 * the scroll is reset, and dialog 2 opens.
 */
package com.dorvitor.english;

// Error - AssetFileDescriptor

final class TrackInfoErrorTask7 implements Runnable {
	
	final AudioItem item;
	final Audio63496 audio;

	TrackInfoErrorTask7(Audio63496 a, AudioItem item) {
		this.audio = a;
		this.item = item;
	}

	public final void run() {
		audio.removeDialog(3);
		Audio63496.clearPendingInfoItem(audio);
		Audio63496.clearInfoTask(audio);

		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();

		Audio63496.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;

		audio.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
