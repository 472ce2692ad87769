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
        this.audio.removeDialog(3);
        Audio63642.access$4400(this.audio);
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
        // Shoutcast text only applies to streams, so it is cleared for a file track.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoPath = this.item.getPath();
        Audio63642.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        Audio63642.access$5100(this.audio);
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
