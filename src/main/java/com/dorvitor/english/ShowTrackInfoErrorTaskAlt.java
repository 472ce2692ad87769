/*
 * Fallback for track info: removes the progress dialog, clears the pending item and loader through
 * Audio63648 helpers, fills the fields with only the item's title and URI, shows dialog 2 and logs
 * an analytics event.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTaskAlt implements Runnable {

    final AudioItem item;
    final Audio63648 audio;

    ShowTrackInfoErrorTaskAlt(Audio63648 audio, AudioItem ai)
    {
        this.audio = audio;
        item = ai;
    }

    @Override
    public void run() {

        // Remove the progress dialog
        audio.removeDialog(3);
        Audio63648.clearTrackInfoItem(audio);
        Audio63648.clearTrackInfoLoader(audio);

        // Update TrackInfo fields
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();

        // Reset so the saved scroll restore starts at the top rather than at a previous item's
        // offset.
        Audio63648.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // Log analytics hit for this action
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
