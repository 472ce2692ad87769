/*
 * Shows the secondary activity's basic track info dialog when reading the asset file fails. It
 * clears the pending query, takes the title and comment from the item, leaves the metadata fields
 * empty and resets the scroll before showing dialog 2.
 */
package com.dorvitor.english;

/* Runnable object to show the basic track info if reading 
 * the asset file descriptor fails (secondary activity).
 */
final class SecondaryAssetErrorRunnable implements Runnable {
	private final Audio63619 activity;
	private final AudioItem item;
	
	SecondaryAssetErrorRunnable(Audio63619 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		// The flag is set here and is reset by the track info dialog's close and cancel listeners.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// The event label marks that the dialog came from the error path.
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
