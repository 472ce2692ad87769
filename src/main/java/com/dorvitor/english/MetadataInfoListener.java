package com.dorvitor.english;

/**
 * Callback for audio file metadata fetch.
 * 
 * 1. Removes progress dialog
 * 2. Resets track info
 * 3. Extracts artist, album, year from metadata
 * 4. Resets the scroll position; onPrepareDialog formats the dialog
 * 5. Shows track info dialog
 * 6. Fires Analytics event
 * 
 * If metadata is null, artist, album and year stay empty.
 */
final class MetadataInfoListener implements MetadataCallback4 {

    final Audio63495 activity;
    final AudioItem item;

    MetadataInfoListener(Audio63495 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog is removed before any field is rebuilt.
        this.activity.removeDialog(3);
        Audio63495.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = item.getTitle();

        // Getter results are stored as returned. Only a null metadata object is turned into empty
        // strings.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // File metadata has no stream data, so the stream text is always empty here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.getComment();

        // Every field is set before showDialog(2) and onPrepareDialog, which read them.
        Audio63495.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio63495.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
