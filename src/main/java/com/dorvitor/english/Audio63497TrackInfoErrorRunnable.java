/*
 * Posted when the track's asset cannot be opened, so the lookup ends without metadata. The
 * progress dialog and lookup state are cleared, and the info dialog opens with the artist, album,
 * year and stream fields empty.
 */
package com.dorvitor.english;

/**
 * The asset could not be opened: the dialog shows the track's title and source only.
 */
final class Audio63497TrackInfoErrorRunnable implements Runnable {
    final Audio63497 audio;
    final AudioItem item;

    Audio63497TrackInfoErrorRunnable(Audio63497 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio63497.clearPendingItem(audio);
        Audio63497.clearInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoSource = item.getUri();
        Audio63497.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The analytics label records which failure path led to the dialog.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
