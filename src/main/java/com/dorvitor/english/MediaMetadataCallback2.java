/*
 * Fills the activity's track-info fields once a track's metadata arrives, then opens dialog 2
 * after removing dialog 3 and clearing the task reference. Title and comment come from the track,
 * artist, album and year come from the metadata, and the shoutcast text is always empty.
 */
package com.dorvitor.english;

final class MediaMetadataCallback2 implements MetadataCallback4 {
    final Audio63628 activity;
    final AudioItem track;

    MediaMetadataCallback2(Audio63628 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio63628.clearTrackInfoTask(this.activity);
        this.activity.trackTitle = this.track.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        if(metadata != null) {
            this.activity.trackArtist = metadata.getArtist();
            this.activity.trackAlbum = metadata.getAlbum();
            this.activity.trackYear = metadata.getYear();
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.track.getComment();
        Audio63628.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio63628.clearPendingTrackItem(this.activity);
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
