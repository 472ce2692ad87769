/*
 * Serves as the callback for a stream-info lookup. It removes dialog 3, builds the track-info
 * title and a multi-line status block from the StreamInfo, empties the tag fields, clears the
 * pending item and task, and shows dialog 2. A null or empty result falls back to the plain item
 * title and an empty status block.
 */
package com.dorvitor.english;

/** Fills the track-info fields from the loaded stream info and shows the track-info dialog. */
final class StreamInfoListenerV2 implements StreamInfoListener2 {
    final Audio63658 activity;
    final AudioItem item;

    StreamInfoListenerV2(Audio63658 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as empty
        // here.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A current song title is appended after a blank line; for example, item title Radio
            // and song Track give Radio, an empty line, then Track.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status counts as online.
            String status = streamInfo.getStatus() != 0 ?
                    activity.getString(R.string.metadata_status_online) :
                    activity.getString(R.string.metadata_status_offline);
            // The block is five lines joined by the system line separator: status, current and
            // unique listeners, peak, max, and bitrate, each formatted from a string resource.
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(status).append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.getCurrentListeners()),
                            Integer.valueOf(streamInfo.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.getPeakListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.getMaxListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate())))
                    .toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
