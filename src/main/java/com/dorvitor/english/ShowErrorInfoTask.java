package com.dorvitor.english;

/**
 * Used when track info can't be read: shows only title and details, with every metadata and stream
 * field empty.
 */
final class ShowErrorInfoTask implements Runnable {
	private final Audio63630 activity;
	private final AudioItem item;
	
	ShowErrorInfoTask(Audio63630 audiobrowse, AudioItem item) {
		this.activity = audiobrowse;
		this.item = item;
	}

	public void run() {
		activity.removeDialog(3);
		Audio63630.clearTrackInfoTask(activity);
		// The dialog is created before the fields are set, but showDialog(2) still comes after
		// resetTrackInfoScrollY.
		Audio63630.clearTrackInfoItem(activity);

		// Update track info dialog values.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		// Update track details.
		activity.trackInfoDescription = item.getComment();
		Audio63630.resetTrackInfoScrollY(activity);

		// Show dialog again
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		// Track analytics event
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
