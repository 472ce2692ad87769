/*
 * Fallback for track info: removes the progress dialog, clears gettingTrackItem and infoTask,
 * fills the fields with only the item's title and URI, shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTask implements Runnable {

    final AudioItem item;
    final Audio63647 audio;

    ShowTrackInfoErrorTask(Audio63647 audio, AudioItem ai)
    {
        this.audio = audio;
        item = ai;
    }

    @Override
    public void run() {

        // Remove the progress dialog
        audio.removeDialog(3);
        audio.gettingTrackItem = null;
        audio.infoTask = null;

        // Update TrackInfo fields
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();

        // Reset so the saved scroll restore starts at the top rather than at a previous item's
        // offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // Log analytics hit for this action
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
