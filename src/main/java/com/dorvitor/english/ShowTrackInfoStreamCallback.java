/*
 * Turns a stream status answer into track info text and shows it in dialog 2, after removing
 * dialog 3 and clearing the task. A real answer adds the song title under the item's title and
 * builds a five-line status block. Without one, only the item's title is used and the status text
 * stays empty.
 */
package com.dorvitor.english;

// Callback for the fetch Shoutcast server info method.
final class ShowTrackInfoStreamCallback implements StreamInfoListener2 {

    final Audio63499 activity;
    final AudioItem item;

    ShowTrackInfoStreamCallback(final Audio63499 activity,
                                final AudioItem item) {

        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {

        activity.removeDialog(3);
        activity.clearTrackInfoTask();

        // The empty check compares by reference, so only the StreamInfo.empty() instance itself
        // counts as no info.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            // No stream info available.
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            final String endl = System.getProperty("line.separator");
            // Example: item title T and song title S give T, a blank line, then S. An empty song
            // title leaves just T.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.getTitle() + endl + endl + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // The status line reads online when getStatus() is nonzero and offline otherwise. The
            // listener, peak, max and bitrate lines follow, joined by the platform line separator
            // with none after the last.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(streamInfo.getStatus() != 0 ? activity
                            .getString(R.string.metadata_status_online) : activity
                            .getString(R.string.metadata_status_offline)).append(endl)
                    .append(activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners())).append(endl)
                    .append(activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()))
                    .append(endl)
                    .append(activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()))
                    .append(endl)
                    .append(activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate())).toString();
        }

        // Streams carry no artist, album or year.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoComment = item.getComment();

        activity.populateTrackInfo();

        activity.showingTrackInfo = true;

        // The pending item is dropped after all fields are filled and just before dialog 2 is
        // shown.
        activity.clearPendingItem();
        activity.showDialog(2);

        // Record this instance for analytics purposes.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

}
