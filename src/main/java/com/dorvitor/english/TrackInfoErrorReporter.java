package com.dorvitor.english;

/**
 * Posted when the asset file of an item cannot be opened: the track info dialog then shows the
 * item's own title and description only.
 */
final class TrackInfoErrorReporter implements Runnable {
	final Audio63453 activity;
	final AudioItem item;

	TrackInfoErrorReporter(Audio63453 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.infoTask = null;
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
