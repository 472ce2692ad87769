/*
 * Fallback when the track metadata cannot be read. It closes dialog 3 and clears the pending item
 * and task. It fills the info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, resets the scroll and shows dialog 2. Then it passes error event labels to
 * Analytics.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnableSecondary implements Runnable {
    final Audio63475 activity;
    final AudioItem item;

    TrackInfoErrorRunnableSecondary(Audio63475 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;

        this.activity.infoLoadTask = null;

        this.activity.infoTitle = this.item.getTitle();
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.getComment();
        this.activity.infoScrollY = 0;
        // Set before showDialog(2); the dismiss listeners clear it when the dialog is clicked or
        // cancelled.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
