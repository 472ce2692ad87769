package com.dorvitor.english;

/**
 * Local metadata callback. It fills artist, album and year from the file's tags, then shows the
 * track info.
 */
final class MetadataCallback6 implements MetadataCallback4 {

    final Audio63485 audio;

    final AudioItem item;

    MetadataCallback6(Audio63485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata localMetadata) {
        // Remove local metadata progress dialog
        audio.removeDialog(3);
        audio.pendingTrackInfoItem = null;

        // Set the title
        audio.trackInfoTitle = item.getTitle();

        // A null result blanks the tag fields instead of keeping a previous track's values.
        if (localMetadata != null) {
            audio.trackInfoArtist = localMetadata.getArtist();
            audio.trackInfoAlbum = localMetadata.getAlbum();
            audio.trackInfoYear = localMetadata.getYear();
            audio.trackInfoShoutcast = ""; // Clear shoutcast for local files
        } else {
            // Local metadata retrieval failed - clear all fields
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
        }

        // Comment always from the item
        audio.trackInfoDescription = item.getComment();

        // Display the track information
        audio.trackInfoScrollY = 0;
        // The reset-flag listeners clear this flag again when the dialog closes.
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
        com.dorvitor.english.Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
