/*
 * Shows the track-info dialog (id 2) with only the item's title and comment after closing dialog
 * 3. It blanks the other info fields, clears the pending request, and logs the event.
 */
package com.dorvitor.english;

/**
 * Runnable for asset error handling in Audio63676.
 * Captures activity reference and item.
 */
final class AssetErrorRunnable2 implements Runnable {
    final Audio63676 activity;
    final AudioItem item;
    
    AssetErrorRunnable2(Audio63676 act, AudioItem itm) {
        activity = act;
        item = itm;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed and pendingTrackItem and trackInfoTask are cleared before the fields
        // are filled, so no fetch is left pending once dialog 2 opens.
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
