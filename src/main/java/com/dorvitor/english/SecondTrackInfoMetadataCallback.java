/*
 * Fills the second player activity's track-info fields once metadata arrives. Title and comment
 * come from the item, and artist, album and year from the metadata. It then fills the view, shows
 * dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class SecondTrackInfoMetadataCallback implements MetadataCallback4  {

    final Audio63459 activity;

    final AudioItem item;

    SecondTrackInfoMetadataCallback(Audio63459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        // Dialog 3 is removed and the pending item cleared before the new fields are set.
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.trackInfoTitle = item.getTitle();

        // Null metadata still opens the dialog, with artist, album and year blank rather than left
        // over from an earlier track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Shoutcast text is blanked so that text written by an earlier stream lookup into the same
        // field does not show.
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetInfoState();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "MediaMetadata");
    }
}
