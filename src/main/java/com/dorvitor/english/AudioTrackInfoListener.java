/*
 * Runs when metadata for one AudioItem has been read for Audio63639. It closes progress dialog 3
 * and fills the track-info fields. The title and description (the item's URI) come from the item;
 * artist, album and year come from the metadata, or are empty when it is null. It then zeroes
 * scrollY, marks the info as showing, clears pendingInfoTask, opens dialog 2 and logs an analytics
 * event.
 */
package com.dorvitor.english;

final class AudioTrackInfoListener implements MetadataCallback4
{
    final Audio63639 audio;
    final AudioItem item;
    
    AudioTrackInfoListener(final Audio63639 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.getArtist();
            this.audio.trackInfoAlbum = trackMetadata.getAlbum();
            this.audio.trackInfoYear = trackMetadata.getYear();
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getUri();
        // Zeroed so that AudioScrollRunnable opens the new info at the top.
        this.audio.scrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingInfoTask = null;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
