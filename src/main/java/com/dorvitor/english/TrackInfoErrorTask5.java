/*
 * Shows Audio63660's track info with only the item's title and URI, with artist, album, year and
 * stream text blanked. It logs the event under an error label.
 */
package com.dorvitor.english;

final class TrackInfoErrorTask5 implements Runnable {

    final Audio63660 activity;

    final AudioItem item;

    TrackInfoErrorTask5(final Audio63660 audio, final AudioItem audioItem) {
        super();
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending task and item are cleared before any field is set,
        // so nothing from a lookup still in progress remains.
        this.activity.removeDialog(3);
        Audio63660.resetInfoTask(this.activity);
        Audio63660.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUri();
        Audio63660.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
