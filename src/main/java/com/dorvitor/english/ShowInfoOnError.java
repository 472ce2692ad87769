/*
 * Used when track metadata cannot be read: it removes dialog 3, clears the pending item and
 * infoLoadTask, and fills the track-info fields from the item's title and comment with the rest
 * blank. It then resets the scroll offset and shows dialog 2.
 */
package com.dorvitor.english;

final class ShowInfoOnError implements Runnable {
    final Audio63677 audio;
    final AudioItem item;

    ShowInfoOnError(Audio63677 audio63677, AudioItem audioItem) {
        this.audio = audio63677;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        this.audio.infoLoadTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getComment();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // The event label marks this as the error path.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
