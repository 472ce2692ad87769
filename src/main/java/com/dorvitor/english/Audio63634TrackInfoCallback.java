package com.dorvitor.english;

/**
 * Shows the track info of a track of Audio63634: the tags read from its file, or (run, posted
 * when the file can't be opened) its title and description alone.
 */
final class Audio63634TrackInfoCallback implements MetadataCallback4, Runnable {

    final Audio63634 activity;
    final AudioItem item;

    Audio63634TrackInfoCallback(Audio63634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        show(metadata.getArtist(), metadata.getAlbum(), metadata.getYear(), "MediaMetadata");
    }

    @Override
    public void run() {
        show("", "", "", "Error (AssetFileDescriptor)");
    }

    private void show(String artist, String album, String year, String source) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", source);
    }

}
