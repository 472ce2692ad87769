package com.dorvitor.english;

/**
 * Fills the track info of a live stream from its station info and shows the track info dialog.
 * Without station info only the item's title is shown.
 */
final class Audio63453TrackInfoCallback implements StreamInfoListener2 {
	final Audio63453 activity;
	final AudioItem item;

	Audio63453TrackInfoCallback(Audio63453 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// The song on air goes below the item title after a blank line.
			if (info.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Any non-zero status reads as online.
			activity.trackInfoShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
					+ separator + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
					+ separator + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
					+ separator + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())
					+ separator + activity.getString(R.string.metadata_bitrate, info.getBitrate());
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// A stream has no artist, album or year.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
