/*
 * Error path for Audio63626's track info, logged under Error (AssetFileDescriptor). It drops
 * dialog 3 and the task and item references, and shows the item's own title and comment with blank
 * artist, album, year and stream fields. It then resets the scroll and opens dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoErrorTask2 implements Runnable {
    final AudioItem item;
    final Audio63626 activity;

    TrackInfoErrorTask2(Audio63626 audio63626, AudioItem audioItem) {
        this.activity = audio63626;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoComment = this.item.getComment();
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
