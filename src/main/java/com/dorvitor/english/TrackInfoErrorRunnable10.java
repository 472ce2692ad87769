/*
 * Fallback that fills Audio63664's track-info dialog with only the item's title and comment. It
 * removes dialog 3, clears the pending item and task, blanks the artist, album, year and shoutcast
 * fields, resets the scroll, then shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable10 implements Runnable {

    final Audio63664 audio;
    final AudioItem item;

    TrackInfoErrorRunnable10(final Audio63664 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {

        // The dialog is removed before the fields are filled, so dialog 2 is built from the new
        // values.
        audio.removeDialog(3);

        Audio63664.clearTrackInfoItem(audio);

        Audio63664.clearTrackInfoTask(audio);

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Fields must be set before the scroll is reset.
        Audio63664.resetTrackInfoScroll(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
