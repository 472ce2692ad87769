/*
 * Shows Audio63661's track info with only the item's title and comment, with artist, album, year
 * and stream text blanked. It logs the event under an error label.
 */
package com.dorvitor.english;

final class TrackInfoErrorTaskB implements Runnable {

    final Audio63661 activity;

    final AudioItem item;

    TrackInfoErrorTaskB(final Audio63661 audio63661, final AudioItem audioitem) {
        super();
        this.activity = audio63661;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending item and loader are cleared first, so nothing from a
        // lookup still in progress remains.
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getComment();
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }

}
