package com.dorvitor.english;

// Callback for the get track metadata method.
final class ShowMetadataCallback implements MetadataCallback4 {

    final Audio63499 activity;
    final AudioItem item;

    ShowMetadataCallback(final Audio63499 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Runs when metadata retrieval finishes. A null result leaves artist, album and year empty
     * instead of failing.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {

        activity.removeDialog(3);
        activity.clearTrackInfoTask();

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

        activity.trackInfoComment = item.getComment();

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;

        // The item is answered, so it is no longer pending once dialog 2 is shown.
        activity.clearPendingItem();
        activity.showDialog(2);

        // Record this instance for analytics purposes.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
