package com.dorvitor.english;

/**
 * Fills the track info fields from loaded metadata, then replaces the progress dialog with the
 * track info dialog.
 */
final class ShowTrackInfoCallbackAlt implements MetadataCallback4 {

    final AudioItem item;
    final Audio63648 audio;

    ShowTrackInfoCallbackAlt(Audio63648 audio, AudioItem ai)
    {
        this.audio = audio;
        item = ai;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {

        // Remove the progress dialog
        audio.removeDialog(3);

        // Reset comes first, so only the assignments below end up shown.
        Audio63648.clearTrackInfoItem(audio);

        audio.trackInfoTitle = item.getTitle();

        // Load metadata into the layout
        if (metadata != null) {

            // Metadata is available
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();

        } else {

            // Metadata was not available for this item
            audio.trackInfoArtist = "";
            // Empty strings rather than null, so these fields are never null after either branch.
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }

        // Clear the shoutcast field
        audio.trackInfoShoutcast = "";

        // Add the filename for this item
        audio.trackInfoDescription = item.getUri();

        // Prepare the layout and display the information
        Audio63648.resetTrackInfoScrollY(audio);
        // The flag is set before the refresh and showDialog, so both run with the dialog already
        // marked as showing.
        audio.showingTrackInfo = true;
        Audio63648.clearTrackInfoLoader(audio);
        audio.showDialog(2);

        // Log analytics hit for this action
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
