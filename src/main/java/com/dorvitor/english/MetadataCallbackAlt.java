/*
 * Receives loaded metadata for a track on an Audio63501 screen. It copies title, artist, album and
 * year into the screen's track-info fields, clears the task and pending item, removes dialog 3 and
 * shows dialog 2. Then it logs a MediaMetadata event.
 */
package com.dorvitor.english;

final class MetadataCallbackAlt implements MetadataCallback4 {
    private final Audio63501 screen;
    private final AudioItem track;

    MetadataCallbackAlt(Audio63501 audio, AudioItem item) {
        this.screen = audio;
        this.track = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        screen.removeDialog(3);
        screen.infoTask = null;
        screen.trackInfoTitle = track.getTitle();
        // A null result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            screen.trackInfoArtist = metadata.getArtist();
            screen.trackInfoAlbum = metadata.getAlbum();
            screen.trackInfoYear = metadata.getYear();
        } else {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        screen.trackInfoShoutcast = "";
        // The description comes from the track's own comment, not from the metadata.
        screen.trackInfoDescription = track.getComment();
        screen.trackInfoScrollY = 0;
        screen.trackInfoShowing = true;
        screen.trackInfoItem = null;
        screen.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
