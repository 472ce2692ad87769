/*
 * Shows loaded metadata for an Audio63665 item in the track-info dialog. Dialog 3 is removed and
 * the pending item cleared. Title and comment come from the item; artist, album and year come from
 * the metadata, or are blank when it is null. showingTrackInfo is set and the task cleared before
 * dialog 2 is shown.
 */
package com.dorvitor.english;

final class TrackInfoMetadataCallback2 implements MetadataCallback4 {

    final Audio63665 audio;
    final AudioItem item;

    TrackInfoMetadataCallback2(final Audio63665 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {

        audio.removeDialog(3);

        Audio63665.clearPendingItem(audio);

        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path carries no stream statistics, so the shoutcast field is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Every trackInfo field must be assigned before the scroll is reset.
        Audio63665.resetTrackInfoScrollY(audio);

        audio.showingTrackInfo = true;

        Audio63665.clearInfoTask(audio);
        audio.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
