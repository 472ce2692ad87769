/*
 * Receives a stream-info result for an Audio63496 activity and closes the progress dialog. It
 * turns the result into the track title and a multi-line status block, blanks the tag fields, then
 * opens dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

/**
 * Stream info callback for Audio63496. It fills the track info fields and shows dialog 2 in
 * the same steps as TrackInfoListener2.
 */
final class MetadataInfoListenerAlt implements StreamInfoListener2 {

    final Audio63496 activity;
    final AudioItem item;

    MetadataInfoListenerAlt(Audio63496 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.activity.removeDialog(3);
        Audio63496.clearPendingInfoItem(this.activity);

        // Both null and the shared empty instance, compared by reference, fall through to the
        // plain-title path with no status block.
        if (result != null && result != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune". An empty song title leaves just "Radio".
            if (result.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
            } else {
                this.activity.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status reads as online, and zero as offline.
            String status = activity.getString(result.getStatus() != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // Five lines are joined by the platform line separator: status, current and unique
            // listeners, peak, maximum and bitrate. The numbers fill format-string resources.
            this.activity.trackInfoShoutcast = status + newline + this.activity.getString(R.string.metadata_current_listeners,
                    new Object[]{result.getCurrentListeners(), result.getUniqueListeners()}) + newline
                    + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{result.getPeakListeners()}) + newline
                    + this.activity.getString(R.string.metadata_max_listeners, new Object[]{result.getMaxListeners()}) + newline
                    + this.activity.getString(R.string.metadata_bitrate, new Object[]{result.getBitrate()});
        } else {
            this.activity.trackInfoTitle = item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // These fields are blanked on both paths, whatever the result holds.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = item.getComment();

        // Fields are complete before showDialog(2) and onPrepareDialog read them.
        Audio63496.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio63496.clearInfoTask(this.activity);
        this.activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
