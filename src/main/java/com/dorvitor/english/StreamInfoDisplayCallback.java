package com.dorvitor.english;

/**
 * Simple callback to display stream metadata view.
 *
 */

final class StreamInfoDisplayCallback implements StreamInfoListener2 {

    final Audio63503 activity; // holds reference to Activity that started task

    final AudioItem item; // track for which info is being retrieved

    StreamInfoDisplayCallback(Audio63503 ma, AudioItem track) {
        activity = ma;
        item = track;
    }

    /**
     * Dialog 3 is removed and the fields are reset before new values are set, on success and on
     * failure alike.
     */
    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.clearPendingItem();
        // The comparison is by identity: only null or the shared empty() instance counts as no
        // info.
        if (info != null && info != StreamInfo.empty()) {
            String d = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Two separators leave a blank line. For title A and song B the text is A, an
                // empty line, then B.
                activity.trackInfoTitle = item.getTitle() + d + d + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Status 0 means offline and any other value means online. The lines are status,
            // current and unique listeners, peak, maximum, bitrate.
            activity.trackInfoShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + d
                    + activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}) + d
                    + activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}) + d
                    + activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}) + d
                    + activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())});
        } else {
            // No stream info available
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // Artist, album and year are always blank for streams. Only the comment comes from the
        // track.
        activity.trackInfoComment = item.getComment();
        activity.populateTrackInfo();
        // The fields are published, the flag is set and the task is let go before dialog 2 is
        // shown.
        activity.showingTrackInfo = true;
        activity.clearTrackInfoTask();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

}
