/*
 * Shows dialog 2 with the item's title and URI only. It removes dialog 3, clears the pending item
 * and task through the activity, blanks artist, album, year and stream text, and calls
 * populateTrackInfo before the flag and dialog are set.
 */
package com.dorvitor.english;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio63471 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio63471 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearPendingItem();

		activity.clearInfoTask();

		activity.trackInfoTitle = item.getTitle();

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoLocation = item.getUri();
		activity.populateTrackInfo();

		activity.showingTrackInfo = true;

		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
