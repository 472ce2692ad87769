/*
 * Shows the track info dialog with only the item's title and comment when metadata could not be
 * read. It removes dialog 3, clears the loader and item references, blanks artist, album, year and
 * stream summary, then opens dialog 2 and logs an analytics event labelled as an error.
 */
package com.dorvitor.english;

/** Shows the track info dialog without metadata. */
final class AltTrackInfoFallbackTask2 implements Runnable {

    final Audio63464 activity;
    final AudioItem item;

    AltTrackInfoFallbackTask2(Audio63464 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {

        // Dismiss loading dialog
        activity.removeDialog(3);

        // Release metadata retriever
        activity.trackInfoItem = null;
        // The loader is nulled as well as the item, so the cancel listener for dialog 3 has
        // nothing left to stop.
        activity.trackInfoLoader = null;

        // Store metadata (none available)
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // Scroll goes back to the top before the dialog is shown.
        activity.trackInfoScrollY = 0;

        // Show dialog
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent(
            "Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)"
        );
    }
}
