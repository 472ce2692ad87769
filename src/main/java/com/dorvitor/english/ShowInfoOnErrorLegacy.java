/*
 * Fallback for when no metadata is available: dialog 3 goes away, pendingInfoItem and infoTask are
 * cleared, and the info fields take only the item's title and comment. The scroll offset resets to
 * 0 and dialog 2 opens.
 */
package com.dorvitor.english;

final class ShowInfoOnErrorLegacy implements Runnable {
    final Audio63678 audio;
    final AudioItem item;

    ShowInfoOnErrorLegacy(Audio63678 audio63678, AudioItem audioItem) {
        this.audio = audio63678;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getComment();
        // Zero, so a later ScrollToPositionLegacy run scrolls the view to its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
