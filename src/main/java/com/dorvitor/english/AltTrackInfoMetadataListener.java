/*
 * Fills the activity's track info fields from loaded metadata and opens dialog 2. It removes
 * dialog 3, clears trackInfoItem, takes the title and description from the item, and takes artist,
 * album and year from the metadata. The stream summary is left empty.
 */
package com.dorvitor.english;

/**
 * Called when track metadata has been retrieved. Updates and shows the track
 * info dialog.
 */
final class AltTrackInfoMetadataListener implements MetadataCallback4 {

    final Audio63464 activity;
    final AudioItem item;

    AltTrackInfoMetadataListener(Audio63464 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {

        // Dismiss loading dialog
        activity.removeDialog(3);

        // Release metadata retriever
        activity.trackInfoItem = null;

        // Store metadata
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of failing, so the dialog still
        // opens with the title and comment.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // Each load opens the dialog scrolled to the top.
        activity.trackInfoScrollY = 0;

        // Show dialog
        activity.showingTrackInfo = true;
        // trackInfoLoader is cleared only after every field is set, just before dialog 2 is shown.
        activity.trackInfoLoader = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent(
            "Audio",
            "Show Track Info",
            "MediaMetadata"
        );
    }
}
