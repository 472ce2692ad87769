/*
 * Handles the stream-info result for an Audio63495 activity. It closes the progress dialog, builds
 * the title and a listener and bitrate summary from the result, blanks the tag fields and opens
 * dialog 2. It ends by logging an analytics event.
 */
package com.dorvitor.english;

/**
 * Callback for the stream info fetch.
 * 
 * 1. Removes progress dialog
 * 2. Resets track info
 * 3. Formats title with stream info (listeners, bitrate, status)
 * 4. Shows the track info dialog
 * 
 * Tracks Analytics event.
 */
final class TrackInfoListener2 implements StreamInfoListener2 {

    /**
     * The activity receives the fields; item supplies the title and the comment.
     */
    final Audio63495 activity;
    final AudioItem item;

    TrackInfoListener2(Audio63495 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.activity.removeDialog(3);
        Audio63495.clearTrackInfoItem(this.activity);

        // A null result or the shared empty instance, checked by reference, gives only the item
        // title and an empty summary.
        if (result != null && result != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // A non-empty song title is appended after a blank line, for example "Radio",
            // separator, separator, "Tune". Otherwise the title is the item's alone.
            if (result.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
            } else {
                this.activity.trackInfoTitle = item.getTitle();
            }

            // A status of zero selects the offline string; any other value selects online.
            String status = activity.getString(result.getStatus() != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // The summary is five separator-joined lines: status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each filled into its string resource.
            this.activity.trackInfoShoutcast = status + newline + this.activity.getString(R.string.metadata_current_listeners,
                    new Object[]{result.getCurrentListeners(), result.getUniqueListeners()}) + newline
                    + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{result.getPeakListeners()}) + newline
                    + this.activity.getString(R.string.metadata_max_listeners, new Object[]{result.getMaxListeners()}) + newline
                    + this.activity.getString(R.string.metadata_bitrate, new Object[]{result.getBitrate()});
        } else {
            this.activity.trackInfoTitle = item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // Stream results carry no artist, album or year here, so these fields are cleared on every
        // path.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = item.getComment();

        // All fields must be set before showDialog(2) and onPrepareDialog, which build the dialog
        // from them.
        Audio63495.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The task reference is dropped only after showingTrackInfo is set, and before the dialog
        // opens.
        Audio63495.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
