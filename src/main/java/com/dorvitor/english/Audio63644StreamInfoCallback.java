package com.dorvitor.english;

/**
 * Shows the station info of a live stream of Audio63644 in its track info dialog.
 */
final class Audio63644StreamInfoCallback implements StreamInfoListener2 {

    final Audio63644 activity;
    final AudioItem item;

    Audio63644StreamInfoCallback(Audio63644 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.infoTitle = item.getTitle();
        activity.infoShoutcast = "";
        if (info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                activity.infoTitle += newline + newline + info.getSongTitle();
            }
            activity.infoShoutcast = activity.getString(info.getStatus() != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                            info.getUniqueListeners()) + newline
                    + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline
                    + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline
                    + activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.getComment();
        activity.listOffset = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

}
