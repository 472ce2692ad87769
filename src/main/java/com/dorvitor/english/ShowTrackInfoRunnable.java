/*
 * Shows basic track info when no metadata is extracted. It removes progress dialog 3 and clears
 * the info task and pending item. It then sets the title and location from the item with the other
 * fields emptied, calls populateTrackInfo after those fields are set, shows dialog 2 and logs the
 * event.
 */
package com.dorvitor.english;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio63484 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio63484 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Remove progress dialog
        audio.removeDialog(3);
        audio.clearInfoTask();

        // Set basic track info (fallback - no metadata extraction)
        audio.clearPendingItem();

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoLocation = item.getUri();

        // Display the basic track information
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        com.dorvitor.english.Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
