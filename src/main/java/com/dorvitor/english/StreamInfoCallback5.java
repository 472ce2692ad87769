/*
 * Takes stream info for an item on Audio63472, removes dialog 3 and builds the title and
 * trackInfoShoutcast text. It then blanks artist, album and year and shows dialog 2. With null or
 * empty info, only the item's title is used.
 */
package com.dorvitor.english;

final class StreamInfoCallback5 implements StreamInfoListener2 {
	final Audio63472 activity;
	final AudioItem item;

	StreamInfoCallback5(Audio63472 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.removeDialog(3);

		activity.trackInfoItem = null;

		// The empty check compares by reference with whatever empty() returns.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title follows a blank line: item "Radio" and song "Tune" give
			// Radio, an empty line, then Tune.
			if (streamInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + separator + separator +
						streamInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines joined by the separator: online if status is non-zero, else offline; then
			// current and unique listeners, peak, max, and finally bitrate.
			activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + separator + activity.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners() }) + separator + activity.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.getPeakListeners() }) + separator + activity.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.getMaxListeners() }) + separator + activity.getString(R.string.metadata_bitrate, new Object[] { streamInfo.getBitrate() });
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

		activity.trackInfoTask = null;

		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
