/*
 * Handles a stream status reply for the secondary activity. It drops dialog 3 and the running
 * query, then builds the title and a five-line statistics block when real stream info arrived, and
 * otherwise shows only the item's title. Artist, album and year are blanked in every case, and
 * dialog 2 opens with its scroll reset to the top.
 */
package com.dorvitor.english;

/* Shows the track info built from the stream server's 
 * statistics, if available. Processes a StreamInfo object 
 * as its input data (secondary activity).
 */
final class SecondaryTrackInfoCallback implements StreamInfoListener2 {
	private final Audio63619 activity;
	private final AudioItem item;
	
	SecondaryTrackInfoCallback(Audio63619 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo data) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// This is a reference comparison, so only the exact instance returned by
		// StreamInfo.empty() counts as no data.
		if ((data != null) && (data != StreamInfo.empty())) {
			/* If the stream is active, then use the metadata 
			 * and show the feed's server statistics...
			 */
			String eol = System.getProperty("line.separator");
			// Example: item title "Radio" and song "Song A" give "Radio", two line breaks, then
			// "Song A".
			if (data.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + eol + eol + data.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			StringBuilder shoutcast = new StringBuilder();
			// A status of 0 shows offline; any other value shows online.
			shoutcast.append((data.getStatus() != 0) ? 
				activity.getString(R.string.metadata_status_online) : 
				activity.getString(R.string.metadata_status_offline));
			shoutcast.append(eol);
			// The current-listeners string takes two arguments, current then unique listeners.
			shoutcast.append(activity.getString(R.string.metadata_current_listeners, 
					Integer.valueOf(data.getCurrentListeners()), Integer.valueOf(data.getUniqueListeners())));
			shoutcast.append(eol);
			shoutcast.append(activity.getString(R.string.metadata_peak_listeners, 
					Integer.valueOf(data.getPeakListeners())));
			shoutcast.append(eol);
			shoutcast.append(activity.getString(R.string.metadata_max_listeners, 
					Integer.valueOf(data.getMaxListeners())));
			shoutcast.append(eol);
			shoutcast.append(activity.getString(R.string.metadata_bitrate, 
					Integer.valueOf(data.getBitrate())));
			// The lines are separated by eol, with no line break after the bitrate line.
			activity.trackInfoShoutcast = shoutcast.toString();	
		} else {
			/* Otherwise only show the track title...
			 */
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Both branches blank these fields, so values left from an earlier track do not show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getComment();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
