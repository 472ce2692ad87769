package com.dorvitor.english;

/**
 * Shows the station info of a live stream of Audio63670 in its track info dialog.
 */
final class Audio63670StreamInfoCallback implements StreamInfoListener2 {

    final Audio63670 activity;
    final AudioItem item;

    Audio63670StreamInfoCallback(Audio63670 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        activity.closeInfoProgress();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoShoutcast = "";
        if (info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle += newline + newline + info.getSongTitle();
            }
            activity.trackInfoShoutcast = activity.getString(info.getStatus() != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                            info.getUniqueListeners()) + newline
                    + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline
                    + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline
                    + activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoUrl = item.getUri();
        activity.invalidateTrackInfo();
        activity.showingTrackInfo = true;
        activity.scrollTrackInfo();
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

}
