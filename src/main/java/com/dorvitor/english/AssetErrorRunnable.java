/*
 * Fills the activity's track-info fields from the audio item alone, blanks album, artist, year and
 * stream details, resets the scroll, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class AssetErrorRunnable implements Runnable {

	AssetErrorRunnable (Audio63632 audio63632, AudioItem item) {
		activity = audio63632;
		this.item = item;
	}

	public void run () {

		// Dialog 3 is removed first, so it is gone before dialog 2 is requested below.
		activity.removeDialog(3);

		activity.clearTrackInfoTask(activity);

		activity.clearTrackInfoItem(activity);

		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoAlbum = "";
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();

		activity.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;

		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}

	private final Audio63632 activity;

	private final AudioItem item;

}
