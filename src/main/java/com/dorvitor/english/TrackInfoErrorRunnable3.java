/*
 * Fallback for Audio63627, logged as an AssetFileDescriptor error. It removes dialog 3, clears the
 * task and the pending item, and fills the info fields from the item alone, with empty artist,
 * album, year and stream text. It then shows dialog 2 at the top scroll position.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable3 implements Runnable {
    final AudioItem item;
    final Audio63627 activity;

    TrackInfoErrorRunnable3(Audio63627 audio63627, AudioItem audioItem) {
        this.activity = audio63627;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getComment();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
