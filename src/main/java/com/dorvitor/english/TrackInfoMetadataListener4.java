/*
 * Metadata callback that fills the track-info fields from the loaded metadata and shows dialog 2
 * after removing dialog 3. The title comes from the item, the source from its URI, and the scroll
 * offset is reset; the task and item are cleared through the activity's helpers.
 */
package com.dorvitor.english;

final class TrackInfoMetadataListener4 implements MetadataCallback4 {
    final Audio63673 activity;
    final AudioItem item;
    TrackInfoMetadataListener4(Audio63673 host, AudioItem track) { activity = host; item = track; }
        
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.getTitle();
        // Null metadata gives blank artist, album and year, but the dialog still opens and the
        // event is still logged as MediaMetadata.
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
        activity.trackInfoSource = item.getUri();
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
