/*
 * Receives loaded tag metadata for one AudioItem, copies it into Audio63625's track-info fields
 * and opens dialog 2. A null metadata blanks artist, album and year instead. The title always
 * comes from the item and the description from its URI.
 */
package com.dorvitor.english;

class TrackMetadataCallback implements MetadataCallback4 {

    final Audio63625 audio;
    final AudioItem item;

    TrackMetadataCallback(Audio63625 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }

    @Override
    public void onMetadataLoaded(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tagged files have no stream report, so it is cleared before showing.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfo = null;
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
