/*
 * Opens the track-info dialog for an item with only its title and comment filled in. It removes
 * dialog 3, clears the pending task and item, blanks artist, album, year and stream fields and
 * resets the scroll to the top. It then shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class ShowAssetErrorTask implements Runnable {
	final Audio63461 audio;
	final AudioItem item;

	ShowAssetErrorTask(Audio63461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
