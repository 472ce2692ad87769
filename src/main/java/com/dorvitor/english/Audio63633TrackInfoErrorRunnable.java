package com.dorvitor.english;

/**
 * Shown when an asset's metadata can't be read: the info dialog opens with only the item's title
 * and description.
 */
final class Audio63633TrackInfoErrorRunnable implements Runnable {

	Audio63633TrackInfoErrorRunnable (Audio63633 audio63633, AudioItem audioItem) {
		activity = audio63633;
		item = audioItem;
	}

	/**
	 * Artist, album, year and stream fields are blanked so nothing from an earlier track remains.
	 */
	public void run () {

		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoItem = null;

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

	private final Audio63633 activity;

	private final AudioItem item;

}
