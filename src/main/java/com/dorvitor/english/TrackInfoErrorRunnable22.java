/*
 * Fallback that fills Audio63665's track-info dialog with only the item's title and comment. It
 * removes dialog 3, clears the pending item and task, blanks the artist, album, year and shoutcast
 * fields, resets the scroll, then shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable22 implements Runnable {

    final Audio63665 audio;
    final AudioItem item;

    TrackInfoErrorRunnable22(final Audio63665 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {

        // The dialog is removed before the fields are filled, so dialog 2 is built from the new
        // values.
        audio.removeDialog(3);

        Audio63665.clearPendingItem(audio);

        Audio63665.clearInfoTask(audio);

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Fields must be set before the scroll is reset.
        Audio63665.resetTrackInfoScrollY(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
