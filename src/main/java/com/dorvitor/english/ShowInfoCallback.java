package com.dorvitor.english;

// Called when track metadata has been loaded
final class ShowInfoCallback implements MetadataCallback4 {
    // References
    final Audio63659 audio;   // Audio activity reference
    final AudioItem item;           // The item to show

    ShowInfoCallback(Audio63659 audioReference, AudioItem itemReference) {
        audio = audioReference;
        item = itemReference;
    }

    // Called when a new metadata object has been created
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Remove the loading dialog and unlock the orientation
        audio.removeDialog(3);
        audio.pendingInfoItem = null;

        // Set the track info fields using the metadata
        audio.infoTitle = item.getTitle();

        // Null metadata gives empty artist, album and year. The title always comes from the item.
        if (metadata != null) {
            audio.infoArtist = metadata.getArtist();
            audio.infoAlbum = metadata.getAlbum();
            audio.infoYear = metadata.getYear();

        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }

        // Stream stats are cleared so text from an earlier stream dialog doesn't show.
        audio.infoShoutcast = "";

        // Get any additional information from the item description
        audio.infoDescription = item.getComment();

        // prepareTrackInfo runs after every field is set, and the flag is set before showDialog.
        audio.infoScrollY = 0;

        // Finally, show the information dialog
        audio.showingTrackInfo = true;
        audio.infoLoadTask = null;
        audio.showDialog(2);

        // Send a tracking event
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
