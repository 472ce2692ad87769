package com.dorvitor.english;

/**
 * Shows the track info of a track of Audio63654: the tags read from its file, or (run, posted
 * when the file can't be opened) its title and description alone.
 */
final class Audio63654TrackInfoCallback implements MetadataCallback4, Runnable {

    final Audio63654 activity;
    final AudioItem item;

    Audio63654TrackInfoCallback(Audio63654 activity, AudioItem item) {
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
        Audio63654.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoStatus = "";
        activity.trackInfoDetail = item.getComment();
        Audio63654.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        Audio63654.clearTrackInfoItem(activity);
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", source);
    }

}
