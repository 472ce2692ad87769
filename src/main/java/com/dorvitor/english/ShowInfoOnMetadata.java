/*
 * Receives the loaded metadata for one item, closes dialog 3, fills the track-info fields and
 * opens dialog 2, logging the event as MediaMetadata.
 */
package com.dorvitor.english;

final class ShowInfoOnMetadata implements MetadataCallback4 {
    final Audio63677 audio;
    final AudioItem item;

    ShowInfoOnMetadata(Audio63677 audio63677, AudioItem audioItem) {
        this.audio = audio63677;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // Null metadata still opens the dialog, with artist, album and year set to empty strings.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getComment();
        this.audio.trackInfoScrollY = 0;
        // The fields, the flag and the cleared infoLoadTask are all set before showDialog(2), so
        // they are in place when dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.infoLoadTask = null;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
