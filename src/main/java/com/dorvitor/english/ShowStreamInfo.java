/*
 * Turns the stream status for an item into the track-info fields and opens dialog 2. Dialog 3 is
 * removed, the title gains the current song when one is known, and a five-line status block fills
 * trackInfoShoutcast.
 */
package com.dorvitor.english;

final class ShowStreamInfo implements StreamInfoListener2 {
    final Audio63678 audio;
    final AudioItem item;

    ShowStreamInfo(Audio63678 audio63678, AudioItem audioItem) {
        this.audio = audio63678;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;
        // The empty check compares references, so only null or the exact StreamInfo.empty()
        // instance takes the title-only path.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "News" give "Radio", two line separators,
                // then "News".
                this.audio.trackInfoTitle = this.item.getTitle() + eol + eol + streamInfo.getSongTitle();
            } else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Any non-zero status picks the online string; 0 picks offline.
            String string = streamInfo.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline);
            // The lines are status, current and unique listeners, peak, max and bitrate, joined by
            // the platform separator with none after the last.
            this.audio.trackInfoShoutcast = sb.append(string).append(eol).append(this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())})).append(eol).append(this.audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())})).append(eol).append(this.audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())})).append(eol).append(this.audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())})).toString();
        }
        // Artist, album and year are always blank for streams.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getComment();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.infoTask = null;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
