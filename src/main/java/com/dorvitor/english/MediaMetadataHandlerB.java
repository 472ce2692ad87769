/*
 * Receives loaded metadata for one AudioItem and builds Audio63661's track info from it. It
 * removes dialog 3, clears the pending item and loader, and fills the title, artist, album, year
 * and description from the item's comment. It then shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class MediaMetadataHandlerB implements MetadataCallback4 {

    final Audio63661 activity;

    final AudioItem item;

    MediaMetadataHandlerB(final Audio63661 audio63661, final AudioItem audioitem) {
        super();
        this.activity = audio63661;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata info) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, just with artist, album and year blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getComment();
        // Zero makes the dialog open scrolled to the top, since ScrollToOffsetTaskB reads this
        // value when it runs.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.trackInfoLoader = null;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "MediaMetadata");
    }

}
