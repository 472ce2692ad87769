/*
 * Handles loaded media metadata for an item of Audio63488. It closes dialog 3, takes title and
 * comment from the item and artist, album and year from the metadata, then shows dialog 2 and logs
 * an analytics event.
 */
package com.dorvitor.english;

final class TrackMetadataListener2 implements MetadataCallback4 {

    TrackMetadataListener2(Audio63488 audio63488, AudioItem audioitem) {
        super();
        activity = audio63488;
        item = audioitem;
    }

    @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result leaves the three metadata fields blank instead of failing. The status text
        // is always blank on this path.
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

	final Audio63488 activity;
    final AudioItem item;
}
