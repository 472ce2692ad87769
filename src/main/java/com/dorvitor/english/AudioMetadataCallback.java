/*
 * Runs when metadata for one AudioItem has been read for Audio63642. It closes progress dialog 3
 * and fills the track-info fields. The title and description (the item's URI) come from the item;
 * artist, album and year come from the metadata, or are empty when it is null. It then resets the
 * scroll offset, marks the info as showing, clears the pending task, opens dialog 2 and logs an
 * analytics event.
 */
package com.dorvitor.english;

final class AudioMetadataCallback implements MetadataCallback4
{
    final Audio63642 audio;
    final AudioItem item;
    
    AudioMetadataCallback(final Audio63642 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 goes first so it is no longer up when dialog 2 opens at the end.
        this.audio.removeDialog(3);
        this.audio.gettingTrackInfo = null;
        this.audio.trackTitle = this.item.getTitle();
        if (trackMetadata != null) {
            this.audio.trackArtist = trackMetadata.getArtist();
            this.audio.trackAlbum = trackMetadata.getAlbum();
            this.audio.trackYear = trackMetadata.getYear();
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.getUri();
        // The offset is zeroed so the new info opens at the top, not where an earlier one was
        // scrolled.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
