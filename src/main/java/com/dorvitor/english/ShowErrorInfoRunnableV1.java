package com.dorvitor.english;

/** Shown when a track's file descriptor cannot be obtained — displays fallback info. */
final class ShowErrorInfoRunnableV1 implements Runnable {
    final Audio63657 activity;
    final AudioItem item;

    ShowErrorInfoRunnableV1(Audio63657 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the metadata path, with artist, album and year always empty.
        // Here trackInfoItem and trackInfoTask are cleared before the fields are set.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
