package com.dorvitor.english;

/**
 * Failure path: shows the track info dialog with only the title and file name filled in.
 */
final class ShowTrackInfoErrorTask implements Runnable {

    final AudioItem item;
    final Audio63647 audio;

    ShowTrackInfoErrorTask(Audio63647 s, AudioItem ai)
    {
        audio = s;
        item = ai;
    }

    @Override
    public void run() {

        // Remove the progress dialog
        audio.removeDialog(3);
        Audio63647.resetTrackInfo(audio);
        Audio63647.refreshTrackInfo(audio);

        // Update TrackInfo fields
        audio.trackInfoTitle = item.getTitle();
        // No metadata was read, so artist, album, year and shoutcast are all cleared to empty
        // strings.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoFile = item.getFileName();

        Audio63647.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;

        audio.showDialog(2);

        // Log analytics hit for this action
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
