package com.dorvitor.english;

/**
 * Shows track info from the item alone. It removes dialog 3 and clears pendingInfoItem and
 * infoTask. It fills the title and description from the item and leaves the other trackInfo fields
 * empty. It then shows dialog 2 and logs an analytics event.
 */
final class Audio63487ErrorInfoRunnable implements Runnable {

    final Audio63487 activity;
    final AudioItem item;
    Audio63487ErrorInfoRunnable(final Audio63487 theActivity, final AudioItem theItem) {
        activity = theActivity; item = theItem;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        activity.infoTask = null; 
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // A scroll of 0 opens the dialog at the top instead of at a previous offset.
        activity.trackInfoScrollY = 0;
        // The flag is true before showDialog runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        
        Analytics.trackSecondaryEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
    }
}
