/*
 * Runs when a file's metadata lookup ends. It closes the progress dialog and copies the title and
 * source from the track and the artist, album and year from the metadata. It then opens the track
 * info dialog.
 */
package com.dorvitor.english;

/**
 * Fills the track-info fields from a file's metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio63497MetadataCallback implements MetadataCallback4 {
    final Audio63497 audio;
    final AudioItem item;

    Audio63497MetadataCallback(Audio63497 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed first, so a later lookup gets a freshly built progress dialog.
        audio.removeDialog(3);
        Audio63497.clearPendingItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result means nothing was read, and the three fields become empty strings rather
        // than null.
        audio.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
        audio.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
        audio.trackInfoYear = metadata != null ? metadata.getYear() : "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoSource = item.getUri();
        Audio63497.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio63497.clearInfoTask(audio);
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
