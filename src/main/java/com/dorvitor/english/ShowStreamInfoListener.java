/*
 * Builds the track-info text for a stream once its info arrives and shows dialog 2 after removing
 * dialog 3. With usable info the title gains the song title and a block of status, listener, peak,
 * maximum and bitrate lines is built; otherwise only the item title is used.
 */
package com.dorvitor.english;

final class ShowStreamInfoListener implements StreamInfoListener2 {
    final Audio63675 activity;
    final AudioItem item;
    ShowStreamInfoListener(Audio63675 host, AudioItem track) { activity = host; item = track; }
        
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        // Null and StreamInfo.empty() both fall back to the plain item title with empty stream
        // text.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item title Radio and song title Song give Radio, a blank line, then Song;
            // an empty song title leaves just Radio.
            if (info.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + sep + sep + info.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();
            // A status of 0 reads as offline and any other value as online; each line but the last
            // ends with the system line separator.
            activity.trackInfoShoutcast = ((info.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + sep + 
                    activity.getString(R.string.metadata_current_listeners, new Object[] {new Integer(info.getCurrentListeners()), new Integer(info.getUniqueListeners())}) + sep + 
                    activity.getString(R.string.metadata_peak_listeners, new Object[] {new Integer(info.getPeakListeners())}) + sep + 
                    activity.getString(R.string.metadata_max_listeners, new Object[] {new Integer(info.getMaxListeners())}) + sep + 
                    activity.getString(R.string.metadata_bitrate, new Object[] {new Integer(info.getBitrate())});
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are blank on both paths.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The lookup has finished, so trackInfoTask is cleared before the dialog is shown.
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info", "7.html");
    }
}
