/*
 * Runs when the server-info lookup for a live stream answers, and turns the result into the
 * activity's trackInfo strings. It then calls populateTrackInfo, sets showingTrackInfo and shows
 * dialog 2. Every field is written before dialog 2 is shown, because onPrepareDialog reads them to
 * fill it.
 */
package com.dorvitor.english;

/**
 * Fills the track-info fields from a live stream's server info, then swaps dialog 3 for dialog 2.
 */
final class Audio63458StreamInfoCallback implements StreamInfoListener2 {
    final Audio63458 activity;
    final AudioItem item;

    Audio63458StreamInfoCallback(Audio63458 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // removeDialog discards the progress dialog, so the next showDialog(3) builds a new one
        // through onCreateDialog.
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.trackInfoTitle = item.getTitle();
        // Starts empty, so showInfo hides the shoutcast section when the server gave nothing.
        activity.trackInfoShoutcast = "";
        // The empty instance, compared by identity, means the server gave no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Two separators leave a blank line between the item title and the song title.
                activity.trackInfoTitle += newLine + newLine + streamInfo.getSongTitle();
            }
            // A status of 0 reads as offline and any other value as online. The five lines are
            // joined with the platform line separator.
            activity.trackInfoShoutcast = activity.getString(streamInfo.getStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners()) + newLine
                    + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine
                    + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine
                    + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        }
        // Streams carry no artist, album or year.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = item.getComment();
        activity.populateTrackInfo();
        // Set before showDialog, so onPrepareDialog fills dialog 2 again, including when that call
        // has only just created the view.
        activity.showingTrackInfo = true;
        // Clears the finished task, so onDestroy has nothing to cancel.
        activity.resetInfoState();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
