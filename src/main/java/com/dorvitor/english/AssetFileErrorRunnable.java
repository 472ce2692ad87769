package com.dorvitor.english;

/**
 * Shows the basic track info when the asset file metadata could not be read.
 *
 */

final class AssetFileErrorRunnable implements Runnable {

    final Audio63502 activity;
    final AudioItem item;

    AssetFileErrorRunnable(Audio63502 ma, AudioItem track) {
        activity = ma;
        item = track;
    }

    /**
     * Shows the info dialog anyway, with only the title and comment from the item.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio63502.clearPendingItem(activity);
        // Unlike the metadata callbacks, this lets the task go before the fields are filled.
        Audio63502.clearInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();
        Audio63502.publishTrackInfo(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
