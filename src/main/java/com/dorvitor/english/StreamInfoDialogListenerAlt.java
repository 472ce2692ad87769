/*
 * Handles the stream server info result for one item in Audio63677: it closes dialog 3, builds the
 * title and a multi-line server summary, blanks the file-metadata fields, then opens dialog 2 and
 * logs the event. A null info or the shared empty instance leaves just the item title and an empty
 * summary. Both pendingInfoItem and infoLoadTask are cleared, so the next request starts with no
 * fetch recorded as running.
 */
package com.dorvitor.english;

/**
 * Callback listener for stream server info in Audio63677.
 * Captures activity reference and item.
 */
final class StreamInfoDialogListenerAlt implements StreamInfoListener2 {
    final Audio63677 activity;
    final AudioItem item;
    
    StreamInfoDialogListenerAlt(Audio63677 act, AudioItem itm) {
        activity = act;
        item = itm;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo shoutcastInfo) {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        // The empty check is by reference to StreamInfo.empty(), so a different object with blank
        // fields is still formatted.
        if (shoutcastInfo != null && shoutcastInfo !=
                StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title, when present, follows the item title after a blank line, e.g. Radio X,
            // an empty line, then Song Y.
            if (shoutcastInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle =
                        item.getTitle() +
                        lineSeparator + lineSeparator +
                        shoutcastInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            
            // Nonzero status means online and 0 means offline.
            String status = shoutcastInfo.getStatus() != 0 ?
                    activity.getString(R.string.metadata_status_online) :
                            activity.getString(R.string.metadata_status_offline);
                            // Five lines result, separated by the platform line separator: status,
                            // current and unique listeners, peak, maximum, and bitrate, each
                            // number formatted through its string resource.
                            activity.trackInfoShoutcast =
                                    status + lineSeparator +
                                    activity.getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(shoutcastInfo.getCurrentListeners()),
                                            Integer.valueOf(shoutcastInfo.getUniqueListeners())) + lineSeparator +
                                            activity.getString(R.string.metadata_peak_listeners,
                                                    Integer.valueOf(shoutcastInfo.getPeakListeners())) + lineSeparator +
                                                    activity.getString(R.string.metadata_max_listeners,
                                                            Integer.valueOf(shoutcastInfo.getMaxListeners())) + lineSeparator +
                                                            activity.getString(R.string.metadata_bitrate,
                                                                    Integer.valueOf(shoutcastInfo.getBitrate()));
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call because stream info supplies none of
        // them, so nothing from an earlier track is carried over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The load task is released before dialog 2 opens, marking the fetch as complete.
        activity.infoLoadTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info",
        "7.html");
    }
}
