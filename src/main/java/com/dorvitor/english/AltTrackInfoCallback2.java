/*
 * Builds the track-info text once stream info for the item arrives, then swaps dialog 3 for dialog
 * 2 and logs the event. A null result or the StreamInfo.empty() instance gives the item title
 * alone and a blank status block. Otherwise any song title goes under the item title after a blank
 * line. The status block then puts online or offline, listener counts, peak, maximum and bitrate
 * on separate lines. Artist, album and year are always blanked, and trackInfoUrl takes the item's
 * comment.
 */
package com.dorvitor.english;

/**
 * Fills Audio63670's track-info fields from stream info and shows dialog 2 in place of dialog
 * 3.
 */
final class AltTrackInfoCallback2 implements StreamInfoListener2 {

    AltTrackInfoCallback2(Audio63670 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.clearInfoTask();
        // empty() is compared by reference, so only that shared instance counts as empty.
        if ((info == null) || (info == StreamInfo.empty())) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Status 0 reads as offline and any other value as online; the current-listeners
            // string is formatted with the current count, then the unique count.
            activity.trackInfoShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + separator + activity.getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}) + separator + activity.getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(info.getPeakListeners())}) + separator + activity.getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(info.getMaxListeners())}) + separator + activity.getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(info.getBitrate())});
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoUrl = item.getComment();
        // All fields are set before the scroll is reset and the dialog shown.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

    final AudioItem item;
    final Audio63670 activity;
}
