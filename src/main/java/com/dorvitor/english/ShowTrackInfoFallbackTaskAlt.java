/*
 * Fills the track-info fields from the item alone, its title and comment, removes dialog 3, clears
 * pendingTrackItem and trackInfoTask and shows dialog 2. The event is logged as Error
 * (AssetFileDescriptor), with artist, album, year and stream text blank.
 */
package com.dorvitor.english;

final class ShowTrackInfoFallbackTaskAlt implements Runnable {
    final Audio63675 activity;
    final AudioItem item;
    ShowTrackInfoFallbackTaskAlt(Audio63675 host, AudioItem track) { activity = host; item = track; }
        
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
        // Resetting the offset makes the dialog open scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
