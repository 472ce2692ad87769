/*
 * Handles the answer to a live-stream info lookup for one item. It closes progress dialog 3 and
 * clears the pending item, then rebuilds the activity's track-info strings from the item and the
 * answer. Only after every string is set does it prepare the info view, mark it showing, clear the
 * info task and open dialog 2.
 */
package com.dorvitor.english;

/**
 * Fills the track-info fields from a live stream's server info, then swaps dialog 3 for dialog 2.
 */
final class Audio63474StreamInfoCallback implements StreamInfoListener2 {
    final Audio63474 activity;
    final AudioItem item;

    Audio63474StreamInfoCallback(Audio63474 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.clearPendingItem();
        activity.infoTitle = item.getTitle();
        // Reset before the check, so a null or empty answer leaves the stream section blank
        // instead of keeping an earlier track's text.
        activity.infoShoutcast = "";
        // The empty instance, compared by identity, means the server gave no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // A non-empty song title goes after a blank line. For example, item Radio and song
                // Tune give Radio, two separators, Tune.
                activity.infoTitle += newLine + newLine + streamInfo.getSongTitle();
            }
            // Any non-zero status counts as online. The five lines are joined by the platform line
            // separator, with none after the bitrate line.
            activity.infoShoutcast = activity.getString(streamInfo.getStatus() != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners()) + newLine
                    + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine
                    + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine
                    + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        }
        // Streams carry no artist, album or year.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.getComment();
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearInfoTask();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
