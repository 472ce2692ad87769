/*
 * Receives loaded metadata for one AudioItem and builds Audio63660's track info from it. It
 * removes dialog 3 and clears the pending task, then fills the title, artist, album, year and URL
 * fields. It resets the scroll, sets trackInfoShowing, clears the pending item, shows dialog 2 and
 * logs an analytics event.
 */
package com.dorvitor.english;

final class MediaMetadataHandler implements MetadataCallback4 {

    final Audio63660 activity;

    final AudioItem item;

    MediaMetadataHandler(final Audio63660 audio63660, final AudioItem audioitem) {
        super();
        this.activity = audio63660;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata info) {
        this.activity.removeDialog(3);
        Audio63660.resetInfoTask(this.activity);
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
        // The stream text is always cleared, so text set for an earlier item does not carry over.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUri();
        Audio63660.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoShowing = true;
        Audio63660.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "MediaMetadata");
    }

}
