/*
 * Builds the track-info text for a stream from its status reply and opens dialog 2. A usable reply
 * adds the song title below the track title and builds a five-line status block from localized
 * strings. A null or empty reply keeps just the track title and leaves the status block empty.
 * Artist, album and year are always cleared.
 */
package com.dorvitor.english;

final class StreamInfoCallback2 implements StreamInfoListener2 {
    final Audio63628 activity;
    final AudioItem track;

    StreamInfoCallback2(Audio63628 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dialog 3 is removed and clearTrackInfoTask is called before any field is written.
        this.activity.removeDialog(3);
        Audio63628.clearTrackInfoTask(this.activity);
        // The test against StreamInfo.empty() is by reference, so only that very instance counts
        // as empty.
        if(info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: track title "Morning" and song "Rain" give "Morning", two line separators,
            // then "Rain", leaving a blank line between them.
            if(info.getSongTitle().length() > 0) {
                this.activity.trackTitle = this.track.getTitle() + separator + separator + info.getSongTitle();
            } else {
                this.activity.trackTitle = this.track.getTitle();
            }

            // Any non-zero status reads as online; the lines give status, current and unique
            // listeners, peak, maximum and bitrate, with no separator after the last.
            this.activity.trackShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online)
                    : this.activity.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.activity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()),
                    Integer.valueOf(info.getUniqueListeners()))).append(separator)
                    .append(this.activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))).append(separator)
                    .append(this.activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))).append(separator)
                    .append(this.activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()))).toString();
        } else {
            this.activity.trackTitle = this.track.getTitle();
            this.activity.trackShoutcast = "";
        }

        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackDescription = this.track.getComment();
        Audio63628.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio63628.clearPendingTrackItem(this.activity);
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
