package com.dorvitor.english;

/**
 * Posted when the asset file of an item cannot be opened: the track info dialog then shows the
 * item's own title and description only.
 */
final class Audio63457TrackInfoErrorRunnable implements Runnable {
	final Audio63457 activity;
	final AudioItem item;

	Audio63457TrackInfoErrorRunnable(Audio63457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingInfoItem = null;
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
