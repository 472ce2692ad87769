package com.dorvitor.english;

// Fallback that shows the track info without any retrieved metadata.
final class ShowTrackInfoFallbackB implements Runnable {

    final Audio63499 activity;
    final AudioItem item;

    ShowTrackInfoFallbackB(final Audio63499 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the item's own title and comment with every retrieved field left empty. Dialog 3 is
     * removed and the task let go first, as on the success path.
     */
    @Override
    public final void run() {

        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearPendingItem();

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;

        activity.showDialog(2);

        // Record this instance for analytics purposes.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    }

}
