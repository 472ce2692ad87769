/*
 * Runs when the asset can't be opened: it closes progress dialog 3, clears the lookup state, then
 * opens info dialog 2 with only the item's own text.
 */
package com.dorvitor.english;

/**
 * The asset could not be opened: the dialog shows the track's title and description only.
 */
final class Audio63455TrackInfoErrorRunnable implements Runnable {
    final Audio63455 activity;
    final AudioItem track;

    Audio63455TrackInfoErrorRunnable(Audio63455 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio63455.clearPendingTrackInfo(activity);
        Audio63455.clearInfoTask(activity);
        activity.trackTitle = track.getTitle();
        // The fields the asset would supply are blanked so no values from an earlier track stay
        // shown.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackComment = track.getComment();
        // The view is refreshed before showDialog(2), so the dialog opens on the new values.
        Audio63455.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
