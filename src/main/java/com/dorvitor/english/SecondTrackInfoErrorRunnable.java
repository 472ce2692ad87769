/*
 * Shows the track-info dialog as a fallback, with only the item's title and comment. It removes
 * dialog 3 and clears the pending item and info state, then blanks artist, album, year and
 * shoutcast text. After that it fills the view, sets showingTrackInfo, shows dialog 2 and logs an
 * analytics error event.
 */
package com.dorvitor.english;

final class SecondTrackInfoErrorRunnable implements Runnable {

    final Audio63459 activity;

    final AudioItem item;

    SecondTrackInfoErrorRunnable(Audio63459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.resetInfoState();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
