/*
 * Fills the second player activity's track-info fields from a stream status result and shows
 * dialog 2. With no info, or the empty marker, only the item's title is used. Otherwise the song
 * title is appended and a five-line status block is built from listener counts and bitrate.
 * Artist, album and year are always blanked, and an analytics event is logged.
 */
package com.dorvitor.english;

final class StreamInfoTrackCallback implements StreamInfoListener2 {
    final Audio63459 activity;

    final AudioItem item;

    StreamInfoTrackCallback(Audio63459 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.clearPendingItem();

        // The check uses identity, so only the very object StreamInfo.empty() returns counts as
        // empty.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");

            // Example: item title "Radio" and song "Song" give "Radio", two line separators, then
            // "Song"; an empty song title leaves just "Radio".
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + separator
                    + separator + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            // Status 0 reads offline and any other value online. Each later line fills a formatted
            // string resource; the current-listeners line takes both the current and the unique
            // counts.
            activity.trackInfoShoutcast = activity.getString(info.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + activity.getString(R.string.metadata_current_listeners,
                info
                    .getCurrentListeners(),
                info
                    .getUniqueListeners())
                + separator
                + activity.getString(R.string.metadata_peak_listeners,
                info.getPeakListeners())
                + separator
                + activity.getString(R.string.metadata_max_listeners,
                info.getMaxListeners())
                + separator
                + activity.getString(R.string.metadata_bitrate,
                info.getBitrate());
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = item.getComment();
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetInfoState();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "7.html");
    }
}
