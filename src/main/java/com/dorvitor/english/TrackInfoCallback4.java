/*
 * Receives stream info for one audio item, builds the track info dialog's title and status text on
 * the activity, then replaces progress dialog 3 with info dialog 2. Null or the shared empty info
 * gives just the item title. Otherwise the title gains the current song, and a status block lists
 * online state, current and unique listeners, peak, maximum and bitrate, one per line.
 */
package com.dorvitor.english;

final class TrackInfoCallback4 implements StreamInfoListener2 {
    final Audio63635 activity;
    final AudioItem item;

    TrackInfoCallback4(Audio63635 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Hide progress dialog
        activity.removeDialog(3);

        // Prepare info for display
        activity.trackInfoTask = null;
        // The == test checks identity, so only null or the StreamInfo.empty() instance itself
        // counts as no info.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // An empty song title leaves the title as the item's own; a non-empty one appears
            // after a blank line.
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A status of 0 reads as offline and any other value as online; each listener and
            // bitrate string is formatted from the numbers passed to getString.
            activity.trackInfoShoutcast =
                  (info.getStatus() != 0 ?
                    activity.getString(R.string.metadata_status_online) :
                    activity.getString(R.string.metadata_status_offline)) + newline
                    + activity.getString(
                        R.string.metadata_current_listeners,
                        info.getCurrentListeners(),
                        info.getUniqueListeners()) + newline
                    + activity.getString(
                        R.string.metadata_peak_listeners,
                        info.getPeakListeners()) + newline
                    + activity.getString(
                        R.string.metadata_max_listeners,
                        info.getMaxListeners()) + newline
                    + activity.getString(
                        R.string.metadata_bitrate,
                        info.getBitrate());
        }
        // Stream info supplies no artist, album or year, so these are blanked.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();

        // Show track info dialog
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
