/*
 * Callback for Audio63475 that turns a live stream's station info into track-info text and shows
 * dialog 2 after removing dialog 3. With real info, the title gains the on-air song and a station
 * summary is built. A null or StreamInfo.empty() result keeps only the item title. Either way, the
 * item's comment becomes the description, and the pending item and load task are cleared.
 */
package com.dorvitor.english;

final class StreamInfoCallback6 implements StreamInfoListener2 {
    final Audio63475 activity;
    final AudioItem item;

    StreamInfoCallback6(Audio63475 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;

        // An identity test, because empty() hands out one shared instance, so only it and null
        // take the fallback.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String br = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                this.activity.infoTitle = this.item.getTitle() + br + br + streamInfo.getSongTitle();
            } else {
                this.activity.infoTitle = this.item.getTitle();
            }

            // For example, status 1, listeners 3 and 5, peak 9, max 100 and bitrate 128 give the
            // online line and then four formatted lines joined by the line separator.
            this.activity.infoShoutcast = (streamInfo.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + br + this.activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()) }) + br + this.activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) }) + br + this.activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) }) + br + this.activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.getBitrate()) });
        } else {
            this.activity.infoTitle = this.item.getTitle();
            this.activity.infoShoutcast = "";
        }

        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";

        this.activity.infoDescription = this.item.getComment();

        this.activity.infoScrollY = 0;

        this.activity.showingTrackInfo = true;
        this.activity.infoLoadTask = null;
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
