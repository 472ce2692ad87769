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
        Audio63639.access$4400(this.audio);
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
        Audio63639.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        Audio63639.access$5100(this.audio);
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
