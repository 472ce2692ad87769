/*
 * Serves as the callback for a metadata lookup. It removes dialog 3 and copies the item's title
 * and comment, plus the metadata's artist, album and year, into the activity's track-info fields.
 * It then clears the pending item and task and shows dialog 2.
 */
package com.dorvitor.english;

/** Fills the track-info fields from the loaded metadata and shows the track-info dialog. */
final class ShowTrackInfoListenerV1 implements MetadataCallback4 {
    final Audio63657 activity;
    final AudioItem item;

    ShowTrackInfoListenerV1(Audio63657 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null, while a
        // non-null result passes its getters' values through unchanged.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.getArtist();
            activity.trackInfoAlbum = trackMetadata.getAlbum();
            activity.trackInfoYear = trackMetadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
