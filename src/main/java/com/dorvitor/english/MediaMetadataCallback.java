package com.dorvitor.english;

/**
 * Callback that displays retrieved track metadata in the track info dialog.
 *
 */

final class MediaMetadataCallback implements MetadataCallback4 {

    final Audio63502 activity; // holds reference to Activity that started task

    final AudioItem item; // track for which info is being retrieved

    MediaMetadataCallback(Audio63502 ma, AudioItem track) {
        activity = ma;
        item = track;
    }

    /**
     * Null metadata blanks artist, album and year. The dialog is still shown with the track title
     * and comment.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Clear progress dialog in all cases. If success/failure, update field contents
        activity.removeDialog(3);
        Audio63502.clearPendingItem(activity);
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
        // The Shoutcast text is always blank here. Only the stream callbacks fill it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();
        Audio63502.publishTrackInfo(activity);
        activity.trackInfoShowing = true;
        Audio63502.clearInfoTask(activity);
        // Dialog 2 is shown only after the fields are published and trackInfoShowing is set.
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
