/*
 * Turns stream status info for one item into Audio63627's track-info text and shows dialog 2. With
 * no info, or the empty instance, only the item title is used. Otherwise the current song title is
 * appended after a blank line and a multi-line status block is built from localized strings.
 * Artist, album and year are cleared on both paths.
 */
package com.dorvitor.english;

final class ShoutcastTrackInfoCallback implements StreamInfoListener2 {
    final Audio63627 activity;
    final AudioItem item;

    ShoutcastTrackInfoCallback(Audio63627 audio63627, AudioItem audioItem) {
        this.activity = audio63627;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // The comparison with StreamInfo.empty() is by identity, so only that exact instance
        // counts as empty.
        if (info == null || info == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String property = System.getProperty("line.separator");
            // For example, a title Radio and a song Tune give Radio, two line separators, then
            // Tune; an empty song title leaves just Radio.
            if (info.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + property + property + info.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Status reads online for any nonzero value, followed by one line each for current and
            // unique listeners, peak listeners, max listeners and bitrate, joined by the system
            // line separator.
            this.activity.trackInfoShoutcast = new StringBuilder().append(info.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(property).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())})).append(property).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())})).append(property).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())})).append(property).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())})).toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getComment();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
