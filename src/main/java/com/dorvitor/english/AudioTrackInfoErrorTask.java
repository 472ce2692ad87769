package com.dorvitor.english;

final class AudioTrackInfoErrorTask implements Runnable
{
    final Audio63639 audio;
    final AudioItem item;
    
    AudioTrackInfoErrorTask(final Audio63639 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Fallback when the track can't be read. Dialog 2 shows only title and path. Unlike the
     * metadata path, pendingInfoTask is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        this.audio.pendingInfoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getUri();
        this.audio.scrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
