package com.dorvitor.english;

final class AudioTrackInfoErrorRunnable implements Runnable
{
    final Audio63642 audio;
    final AudioItem item;
    
    AudioTrackInfoErrorRunnable(final Audio63642 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Fallback when the track can't be read. Dialog 2 shows only title and path. Unlike the
     * metadata path, trackInfoTask is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTask = null;
        this.audio.trackTitle = this.item.getTitle();
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.getUri();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
