package com.dorvitor.english;

/**
 * Used when track info can't be read: shows only title and details, with every metadata and stream
 * field empty.
 */
final class ShowErrorInfoTask2 implements Runnable {
	private final Audio63631 activity;
	private final AudioItem item;
	
	ShowErrorInfoTask2(Audio63631 audiobrowse, AudioItem item) {
		this.activity = audiobrowse;
		this.item = item;
	}

	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// The dialog is created before the fields are set, but showDialog(2) still comes after
		// the scroll offset is reset.
		activity.pendingItem = null;

		// Update track info dialog values.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		// Update track details.
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;

		// Show dialog again
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		// Track analytics event
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
