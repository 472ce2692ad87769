/*
 * Shows dialog 2 with just the item's title and comment. It drops dialog 3, clears the pending
 * item and the task, blanks artist, album, year and status, resets the scroll to the top and logs
 * the event.
 */
package com.dorvitor.english;

final class ErrorInfoRunnable2 implements Runnable {

    ErrorInfoRunnable2(Audio63669 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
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
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Audio63669 activity;
}
