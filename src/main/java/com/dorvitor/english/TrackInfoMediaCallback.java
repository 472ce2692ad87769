/*
 * Receives metadata for one item and shows it in Audio63626's dialog 2. Dialog 3 and the task
 * reference are cleared first. Title and comment come from the item, and artist, album and year
 * come from the metadata, or are empty strings when it is null. showingTrackInfo is set and the
 * pending item cleared before showDialog runs.
 */
package com.dorvitor.english;

final class TrackInfoMediaCallback implements MetadataCallback4 {
    final AudioItem item;
    final Audio63626 activity;

    TrackInfoMediaCallback(Audio63626 audio63626, AudioItem audioItem) {
        this.activity = audio63626;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoComment = this.item.getComment();
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
