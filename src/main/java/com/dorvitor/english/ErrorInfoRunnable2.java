package com.dorvitor.english;

/**
 * Fallback display with only the item's title and description; artist, album, year and stream text
 * are cleared.
 */
final class ErrorInfoRunnable2 implements Runnable {

    ErrorInfoRunnable2(AudioPlayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioPlayer.clearTrackInfoState(activity);
        AudioPlayer.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDetail = item.getDescription();
        // Fields are filled before applyTrackInfo and before dialog 2 is shown.
        AudioPlayer.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final AudioPlayer activity;
}
