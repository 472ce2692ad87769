/*
 * Receives loaded metadata for an item and shows it in Audio63662's track-info dialog. It removes
 * dialog 3, clears the pending item, sets the fields, resets the scroll to the top, clears the
 * task, shows dialog 2 and logs an event.
 */
package com.dorvitor.english;

final class TrackMetadataCallback2 implements MetadataCallback4 {

    final Audio63662 audio;
    final AudioItem item;

    TrackMetadataCallback2(final Audio63662 a, final AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public void onMetadataLoaded(final TrackMetadata metadata)
    {
        audio.removeDialog(3);

        audio.trackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        // Null metadata blanks artist, album and year instead of failing. The title and
        // description always come from the item, and the listener text is always empty.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Update view:
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);

        // Track event:
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
