/*
 * Turns a stream status reply into the activity's track info fields and opens dialog 2. It removes
 * dialog 3 and clears trackInfoItem first. A song title, if present, is added under the item
 * title, and a non-empty reply becomes a multi-line summary of status, listener counts and
 * bitrate. Artist, album and year are always blanked, and the item's comment becomes the
 * description.
 */
package com.dorvitor.english;

/**
 * Called when stream info has been retrieved. Updates and shows the track
 * info dialog.
 */
final class ShoutcastInfoCallback2 implements StreamInfoListener2 {

    final Audio63464 activity;
    final AudioItem item;

    ShoutcastInfoCallback2(Audio63464 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {

        // Dismiss loading dialog
        activity.removeDialog(3);

        // Release metadata retriever
        activity.trackInfoItem = null;

        // Store metadata
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
            // Both null and the shared StreamInfo.empty() instance, matched by identity, keep only
            // the item title and an empty summary.
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else {
            // Title and summary parts are joined with the platform line separator.
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Song" become "Radio", a blank line,
                // then "Song"; an empty song title keeps just "Radio".
                activity.trackInfoTitle = item.getTitle() + newLine + newLine
                    + streamInfo.getSongTitle();
            }
            else {
                activity.trackInfoTitle = item.getTitle();
            }
            // A non-zero status selects the online string and zero the offline one; the listener
            // and bitrate lines come next, one per line, each filled through a format string
            // resource.
            activity.trackInfoShoutcast = ((streamInfo.getStatus() != 0) ? activity
                .getString(R.string.metadata_status_online) : activity
                .getString(R.string.metadata_status_offline))
                + newLine
                + activity.getString(
                    R.string.metadata_current_listeners,
                    streamInfo.getCurrentListeners(),
                    streamInfo.getUniqueListeners()
                )
                + newLine
                + activity.getString(
                    R.string.metadata_peak_listeners,
                    streamInfo.getPeakListeners()
                )
                + newLine
                + activity.getString(
                    R.string.metadata_max_listeners,
                    streamInfo.getMaxListeners()
                )
                + newLine
                + activity.getString(
                    R.string.metadata_bitrate,
                    streamInfo.getBitrate()
                );
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        // The scroll position is reset to 0 so the dialog opens at the top.
        activity.trackInfoScrollY = 0;

        // Show dialog
        activity.showingTrackInfo = true;
        // The loader is cleared only after every field is filled, right before dialog 2 is shown.
        activity.trackInfoLoader = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent(
            "Audio",
            "Show Track Info",
            "7.html"
        );
    }

}
