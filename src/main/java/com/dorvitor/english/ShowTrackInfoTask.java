/*
 * Shows dialog 2 with just the item title and source URI after removing dialog 3 and clearing the
 * task and item through the activity's helpers. The event is logged as Error
 * (AssetFileDescriptor), with artist, album, year and stream text blank.
 */
package com.dorvitor.english;

final class ShowTrackInfoTask implements Runnable {
    final Audio63673 activity;
    final AudioItem item;
    ShowTrackInfoTask(Audio63673 host, AudioItem track) { activity = host; item = track; }
        
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Here the source URI, not the item comment, fills the detail field.
        activity.trackInfoSource = item.getUri();
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
