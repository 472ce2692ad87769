/*
 * Receives stream info for an AudioItem on Audio63642 and fills the track-info fields before
 * showing dialog 2. With usable info, the title gets the current song appended, and trackShoutcast
 * gets a line-per-field summary. Without it, only the plain title is set and trackShoutcast is
 * empty. Artist, album and year are always cleared, and the description is the item's URI.
 */
package com.dorvitor.english;

final class AudioStreamInfoListener implements StreamInfoListener2
{
    final Audio63642 audio;
    final AudioItem item;
    
    AudioStreamInfoListener(final Audio63642 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.audio.removeDialog(3);
        this.audio.gettingTrackInfo = null;
        // Null and the StreamInfo.empty() object, compared by identity, both take the plain-title
        // path.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // A blank line separates the item title from the song: "Radio" and "Tune" with a
                // "\n" separator give "Radio\n\nTune". An empty song title keeps just the item
                // title.
                this.audio.trackTitle = String.valueOf(String.valueOf(this.item.getTitle())) + property + property + streamInfo.getSongTitle();
            }
            else {
                this.audio.trackTitle = this.item.getTitle();
            }
            // Five lines: online if the status is nonzero, otherwise offline; then current with
            // unique listeners, peak, max and bitrate, each from its format resource. A status of
            // 1 with 12 current and 30 unique listeners gives the online line, then the
            // current-listeners line formatted with 12 and 30.
            this.audio.trackShoutcast = String.valueOf(String.valueOf((streamInfo.getStatus() != 0) ? this.audio.getString(R.string.metadata_status_online) : this.audio.getString(R.string.metadata_status_offline))) + property + this.audio.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners() }) + property + this.audio.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.getPeakListeners() }) + property + this.audio.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.getMaxListeners() }) + property + this.audio.getString(R.string.metadata_bitrate, new Object[] { streamInfo.getBitrate() });
        }
        else {
            this.audio.trackTitle = this.item.getTitle();
            this.audio.trackShoutcast = "";
        }
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackDescription = this.item.getUri();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
