/*
 * Receives stream details for an item of Audio63488. It closes dialog 3, fills the track-info
 * fields from the item and, when present, from the stream info, then shows dialog 2 and logs an
 * analytics event. Artist, album and year are always blank on this path.
 */
package com.dorvitor.english;

final class TrackInfoListener implements StreamInfoListener2 {

    TrackInfoListener(Audio63488 audio63488, AudioItem audioitem) {
        super();
        activity = audio63488;
        item = audioitem;
    }

    @Override
  public final void onStreamInfo(StreamInfo streaminfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // The placeholder is compared by reference, so only the very instance returned by
        // StreamInfo.empty() counts as no info.
        if (streaminfo != null && streaminfo != StreamInfo.empty()) {
            String s = System.getProperty("line.separator");
            if (streaminfo.getSongTitle().length() > 0) {
                // Example: item title A and song title B give A, two line separators, then B,
                // which leaves a blank line between them.
                activity.trackInfoTitle = item.getTitle() + s + s + streaminfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the separator: status (0 is offline, any other value online),
            // then current with unique listeners, then peak, maximum and bitrate, each from a
            // formatted string resource.
            activity.trackInfoShoutcast = (new StringBuilder()).append(streaminfo.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online)).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners()) })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streaminfo.getPeakListeners()) })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streaminfo.getMaxListeners()) })).append(s).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared only once the result has been used. CancelTrackInfoListener5 acts only while
        // this field is non-null.
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio63488 activity;
    final AudioItem item;
}
