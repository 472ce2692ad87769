/*
 * Once metadata arrives, this fills the activity's track info fields from the item and the
 * metadata, then shows dialog 2 with showingTrackInfo set. Dialog 3 is removed and the task is
 * cleared first. If metadata is null, artist, album and year are set to empty strings rather than
 * null.
 */
package com.dorvitor.english;

// Callback for the get track metadata method.
final class ShowTrackInfoCallback implements MetadataCallback4 {

    final Audio63498 activity;
    final AudioItem item;

    ShowTrackInfoCallback(final Audio63498 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {

        activity.removeDialog(3);
        Audio63498.clearTrackInfoTask(activity);

        activity.trackInfoTitle = item.getTitle();

        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.getComment();

        Audio63498.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;

        Audio63498.clearTrackInfoItem(activity);
        // Every field is set before showDialog(2), so the dialog reads this item's values.
        activity.showDialog(2);

        // Record this instance for analytics purposes.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
