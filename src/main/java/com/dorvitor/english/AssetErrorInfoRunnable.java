/*
 * Fills the screen's track-info fields for the AssetFileDescriptor error case that the analytics
 * label names. It uses only the track's title and comment, then removes dialog 3, shows dialog 2
 * and logs the event.
 */
package com.dorvitor.english;

final class AssetErrorInfoRunnable implements Runnable {
    private final Audio63500 screen;
    private final AudioItem track;

    AssetErrorInfoRunnable(Audio63500 audio, AudioItem item) {
        this.screen = audio;
        this.track = item;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        screen.trackInfoTask = null;
        screen.pendingTrackItem = null;
        screen.trackInfoTitle = track.getTitle();
        // Artist, album, year and stream text are blanked so that values left from an earlier
        // track are not shown.
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = track.getComment();
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
