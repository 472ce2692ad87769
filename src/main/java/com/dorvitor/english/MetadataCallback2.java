/*
 * Receives the metadata read for one audio item, fills the activity's track info fields from it,
 * then replaces progress dialog 3 with info dialog 2 scrolled to the top.
 */
package com.dorvitor.english;

final class MetadataCallback2 implements MetadataCallback4 {
    final Audio63635 activity;
    final AudioItem item;

    MetadataCallback2(Audio63635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackData) {
        // Hide progress dialog
        activity.removeDialog(3);

        // Prepare info for display
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's own title and comment.
        if (trackData != null) {
            activity.trackInfoArtist = trackData.getArtist();
            activity.trackInfoAlbum = trackData.getAlbum();
            activity.trackInfoYear = trackData.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Metadata carries no stream status, so that block stays empty.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();

        // Show track info dialog
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
