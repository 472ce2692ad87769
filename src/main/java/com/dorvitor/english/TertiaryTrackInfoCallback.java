package com.dorvitor.english;

/* Shows the track info built from the stream server's 
 * statistics, if available. Processes a StreamInfo object 
 * as its input data (tertiary activity).
 */
final class TertiaryTrackInfoCallback implements StreamInfoListener2 {
	private final Audio63620 activity;
	private final AudioItem item;
	
	TertiaryTrackInfoCallback(Audio63620 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo data) {
		// Dialog 3 is removed whether or not stream data arrived.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Compared by reference: a StreamInfo that merely equals empty() counts as real data.
		if ((data != null) && (data != StreamInfo.empty())) {
			/* If the stream is active, then use the metadata 
			 * and show the feed's server statistics...
			 */
			String eol = System.getProperty("line.separator");
			// An empty song title keeps the item title alone; a null one would throw.
			if (data.getSongTitle().length() > 0) {
				// E.g. "Chapter 2", two line breaks, then "Verse 7", leaving a blank line between
				// them.
				activity.trackTitle = item.getTitle() + eol + eol + data.getSongTitle();
			} else {
				activity.trackTitle = item.getTitle();
			}
			StringBuilder shoutcast = new StringBuilder();
			// Any nonzero status counts as online.
			shoutcast.append((data.getStatus() != 0) ? 
				activity.getString(R.string.metadata_status_online) : 
				activity.getString(R.string.metadata_status_offline));
			shoutcast.append(eol);
			// This format string takes two arguments: current listeners, then unique listeners.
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
			activity.trackShoutcast = shoutcast.toString();	
		} else {
			/* Otherwise only show the track title...
			 */
			activity.trackTitle = item.getTitle();
			activity.trackShoutcast = "";
		}
		// Stream statistics carry no tags, so artist, album and year are always blank.
		activity.metaArtist = "";
		activity.metaAlbum = "";
		activity.trackYear = "";
		activity.trackDescription = item.getUri();
		activity.resetTrackInfoScroll();
		// The close and cancel listeners clear this flag again.
		activity.trackInfoShowing = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
