/*
 * Fills the activity's track info fields from loaded metadata and opens dialog 2, after closing
 * dialog 3 and clearing the info task.
 */
package com.dorvitor.english;

final class Audio63474TrackInfoMetadataCallback implements MetadataCallback4 {
    final Audio63474 activity;
    final AudioItem item;

    Audio63474TrackInfoMetadataCallback(Audio63474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearInfoTask();

        this.activity.infoTitle = this.item.getTitle();
        // A null result still opens the dialog, with blank artist, album and year instead of
        // failing.
        if (metadata != null) {
            this.activity.infoArtist = metadata.getArtist();
            this.activity.infoAlbum = metadata.getAlbum();
            this.activity.infoYear = metadata.getYear();
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // The stream field is always blanked on this path, so stream text from an earlier lookup
        // is not shown.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.getComment();

        this.activity.prepareTrackInfo();

        this.activity.showingTrackInfo = true;
        this.activity.clearPendingItem();
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
