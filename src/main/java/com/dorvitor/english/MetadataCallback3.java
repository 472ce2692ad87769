/*
 * On metadata load, replaces dialog 3 with dialog 2 showing the item's title and comment plus
 * artist, album and year from the metadata; a null result leaves those three blank. It clears the
 * pending item and trackInfoTask, so TrackInfoCancelListener3 has nothing left to cancel. It also
 * resets the scroll to 0 and sets showingTrackInfo before showing.
 */
package com.dorvitor.english;

final class MetadataCallback3 implements MetadataCallback4 {

    MetadataCallback3(Audio63669 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Audio63669 activity;
}
