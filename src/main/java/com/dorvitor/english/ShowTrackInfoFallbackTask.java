/*
 * Shows the track-info dialog with only the item title and comment after removing dialog 3 and
 * clearing the pending item and task. It logs the event under the label Error
 * (AssetFileDescriptor); artist, album, year and stream fields are left blank.
 */
package com.dorvitor.english;

final class ShowTrackInfoFallbackTask implements Runnable {
    final Audio63452 activity;
    final AudioItem item;
    ShowTrackInfoFallbackTask(Audio63452 host, AudioItem track) { activity = host; item = track; }
        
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
        // The scroll offset resets to 0 so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
