/*
 * Receives loaded metadata for an item, closes dialog 3, clears the pending item, fills the
 * track-info fields and shows dialog 2. Title and description always come from the item. Artist,
 * album and year come from the metadata, or are empty when it is null. The stream text is cleared,
 * and the scroll is reset before the dialog opens.
 */
package com.dorvitor.english;

final class TrackInfoMetadataCallback6 implements MetadataCallback4 {
    
    final Audio63496 audio;
    final AudioItem item;

    TrackInfoMetadataCallback6(Audio63496 a, AudioItem item) {
        this.audio = a;
        this.item = item;
    }

    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio63496.clearPendingInfoItem(audio);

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

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        Audio63496.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;

        // The info task is cleared only after all fields are set, just before dialog 2 is shown.
        Audio63496.clearInfoTask(audio);
        audio.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
};
