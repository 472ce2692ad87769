package com.dorvitor.english;

/**
 * Runnable that shows fallback track info when no metadata could be read.
 * 
 * 1. Removes progress dialog
 * 2. Resets track info
 * 3. Uses basic item information only (no metadata)
 * 4. Shows track info dialog
 * 5. Tracks Analytics
 */
final class ErrorTrackInfoRunnable4 implements Runnable {

    final Audio63495 activity;
    final AudioItem item;

    ErrorTrackInfoRunnable4(Audio63495 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio63495.clearTrackInfoItem(this.activity);
        // Here the dialog reset runs before the fields are filled, and the fields come from the
        // item alone.
        Audio63495.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // Artist, album, year and stream text are all empty, so the dialog shows only the title
        // and details.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getComment();

        // The fields must be complete before showDialog(2) and onPrepareDialog read them.
        Audio63495.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
