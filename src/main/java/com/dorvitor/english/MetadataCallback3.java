package com.dorvitor.english;

/**
 * Builds track info from loaded metadata. Null metadata leaves artist, album and year empty.
 */
final class MetadataCallback3 implements MetadataCallback4 {

    MetadataCallback3(AudioPlayer activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        AudioPlayer.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Metadata carries no stream details, so that text is always blank here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDetail = item.getDescription();
        // All fields are set before the info is applied and dialog 2 replaces dialog 3.
        AudioPlayer.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        AudioPlayer.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final AudioPlayer activity;
}
