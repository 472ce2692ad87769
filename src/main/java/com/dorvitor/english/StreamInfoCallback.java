/*
 * Fills an Audio63500 screen's track-info fields from stream server info, then removes dialog 3,
 * shows dialog 2 and logs the event. With usable info, the title gains the current song and a
 * five-line status block is built. A null or empty result shows only the track's title and
 * comment.
 */
package com.dorvitor.english;

final class StreamInfoCallback implements StreamInfoListener2 {
    private final Audio63500 screen;
    private final AudioItem track;

    StreamInfoCallback(Audio63500 audio, AudioItem item) {
        this.screen = audio;
        this.track = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        screen.removeDialog(3);
        screen.trackInfoTask = null;
        // The check uses !=, so only the exact instance returned by StreamInfo.empty() counts as
        // empty.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                screen.trackInfoTitle = track.getTitle() + newline + newline + info.getSongTitle();
            } else {
                screen.trackInfoTitle = track.getTitle();
            }
            // Lines are status (online when getStatus is nonzero), current with unique listeners,
            // peak, maximum and bitrate, joined by the platform line separator with none trailing.
            screen.trackInfoShoutcast = new StringBuilder().append(info.getStatus() != 0 ? screen.getString(R.string.metadata_status_online) : screen.getString(R.string.metadata_status_offline)).append(newline).append(screen.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())})).append(newline).append(screen.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())})).append(newline).append(screen.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())})).append(newline).append(screen.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())})).toString();
        } else {
            screen.trackInfoTitle = track.getTitle();
            screen.trackInfoShoutcast = "";
        }
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoDescription = track.getComment();
        screen.trackInfoScrollY = 0;
        screen.showingTrackInfo = true;
        screen.pendingTrackItem = null;
        screen.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
