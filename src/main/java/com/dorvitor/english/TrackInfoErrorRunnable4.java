/*
 * Shows the track-info dialog built from the track alone. Dialog 3 is removed, the task and
 * pending item are cleared, and title and comment come from the track while artist, album, year
 * and shoutcast text are emptied. Dialog 2 then opens and an analytics event labelled as an error
 * is logged.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable4 implements Runnable {
    final Audio63628 activity;
    final AudioItem track;

    TrackInfoErrorRunnable4(Audio63628 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Audio63628.clearTrackInfoTask(this.activity);
        // Here clearPendingTrackItem runs before the fields are filled, unlike the success callbacks.
        Audio63628.clearPendingTrackItem(this.activity);
        this.activity.trackTitle = this.track.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.track.getComment();
        Audio63628.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
