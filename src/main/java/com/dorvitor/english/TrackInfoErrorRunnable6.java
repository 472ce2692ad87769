package com.dorvitor.english;

final class TrackInfoErrorRunnable6 implements Runnable {
    final Audio63635 activity;
    final AudioItem item;

    TrackInfoErrorRunnable6(Audio63635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Hide progress dialog
        activity.removeDialog(3);

        // Prepare info for display
        activity.trackInfoTask = null;
        // Here pendingTrackInfoItem is cleared before the fields are filled, not after them.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();

        // Show track info dialog
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
