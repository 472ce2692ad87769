/*
 * Turns stream station info for one item into the track-info dialog. It removes dialog 3 and
 * builds the title and a multi-line station summary. It then fills the remaining trackInfo fields,
 * shows dialog 2 and logs an event.
 */
package com.dorvitor.english;

final class Audio63487StationInfoListener implements StreamInfoListener2 {
    
    final Audio63487 activity;
    final AudioItem item;
    Audio63487StationInfoListener(final Audio63487 theActivity, final AudioItem theItem) { 
       activity = theActivity; item = theItem;
    }
    
    @Override
    public void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        // The != test compares against StreamInfo.empty() by reference, so only that same instance
        // counts as empty; it and null both give the plain title and an empty summary.
        if (info != null && info != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            // A non-empty song title follows a blank line: for example, title "Radio" and song
            // "Song" with separator "\n" give "Radio\n\nSong".
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + sep + sep + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            String online;
            // Any non-zero status counts as online.
            if (info.getStatus() != 0) {
                online = activity.getString(R.string.metadata_status_online);
            } else {
                online = activity.getString(R.string.metadata_status_offline);
            }
            // The summary has five lines joined by the system line separator: online or offline,
            // then current and unique listeners, peak, maximum and bitrate, each from a formatted
            // string resource.
            activity.trackInfoShoutcast = new StringBuilder().append(online)
                .append(sep)
                .append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()))
                .append(sep)
                .append(activity.getString(R.string.metadata_peak_listeners,info.getPeakListeners()))
                .append(sep)
                .append(activity.getString(R.string.metadata_max_listeners,info.getMaxListeners()))
                .append(sep)
                .append(activity.getString(R.string.metadata_bitrate,info.getBitrate())).toString();
        } else { 
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always left empty for stream info.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0; 
        activity.showingTrackInfo = true;
        // infoTask is cleared only after every field is filled, just before the dialog is shown.
        activity.infoTask = null; 
        activity.showDialog(2);
        
        Analytics.trackSecondaryEvent("Audio","Show Track Info","7.html");
    }
}
