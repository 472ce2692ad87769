/*
 * Metadata callback that fills the track-info fields and shows dialog 2 after removing dialog 3.
 * Title and description come from the item, artist, album and year from the metadata, and both
 * pendingTrackItem and trackInfoTask are cleared before the dialog opens.
 */
package com.dorvitor.english;

final class TrackInfoMetadataListenerAlt implements MetadataCallback4 {
    final Audio63675 activity;
    final AudioItem item;
    TrackInfoMetadataListenerAlt(Audio63675 host, AudioItem track) { activity = host; item = track; }
        
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year blank, yet the dialog still opens and the
        // event is logged as MediaMetadata.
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
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info", "MediaMetadata");
    }
}
