/*
 * Shows track info for an item when no metadata was read. The title and description come from the
 * item, and every other field is empty. Dialog 3, the task and the item are cleared before dialog
 * 2 is shown, and the analytics label is different from the one used on success.
 */
package com.dorvitor.english;

// Fallback that shows the track info without any retrieved metadata.
final class ShowTrackInfoFallback implements Runnable {

    final Audio63498 activity;
    final AudioItem item;

    ShowTrackInfoFallback(final Audio63498 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        activity.removeDialog(3);
        Audio63498.clearTrackInfoTask(activity);
        Audio63498.clearTrackInfoItem(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();

        Audio63498.resetTrackInfoScroll(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);

        // Record this instance for analytics purposes.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }

}
