package com.dorvitor.english;

/**
 * Fallback used when metadata can't be read. It fills track info from the item alone and opens the
 * track info dialog.
 */
final class TrackInfoFallbackRunnable2 implements Runnable {

    final Audio63485 audio;

    final AudioItem item;

    TrackInfoFallbackRunnable2(Audio63485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Remove progress dialog
        audio.removeDialog(3);
        audio.pendingTrackInfoItem = null;

        // Set basic track info (fallback - no metadata extraction)
        audio.trackInfoTask = null;

        // Always use the item info
        audio.trackInfoTitle = item.getTitle();
        // Artist, album, year and stream fields are blanked so values from an earlier track don't
        // linger.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Display the basic track information
        audio.trackInfoScrollY = 0;
        // The reset-flag listeners clear this flag again when the dialog closes.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        com.dorvitor.english.Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
