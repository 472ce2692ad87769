/*
 * When the metadata lookup fails, closes dialog 3, clears the pending lookup state and opens the
 * track info dialog with only the item's title and comment.
 */
package com.dorvitor.english;

final class Audio63474TrackInfoErrorRunnable implements Runnable {
    final Audio63474 activity;
    final AudioItem item;

    Audio63474TrackInfoErrorRunnable(Audio63474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearInfoTask();

        this.activity.clearPendingItem();

        // Artist, album, year and stream fields are blanked so no values from an earlier track
        // remain.
        this.activity.infoTitle = this.item.getTitle();
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.getComment();
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
