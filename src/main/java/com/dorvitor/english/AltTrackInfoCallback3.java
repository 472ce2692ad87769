package com.dorvitor.english;

/**
 * Fills the track info fields for Audio63492 from a stream info result and shows dialog 2. Null
 * and StreamInfo.empty() both fall back to the title alone.
 */
final class AltTrackInfoCallback3 implements StreamInfoListener2
{
	final Audio63492 activity;
	final AudioItem item;

	AltTrackInfoCallback3(Audio63492 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.clearPendingItem();
		// Both fallback cases leave trackInfoShoutcast empty, so no stale status lines remain from
		// an earlier track.
		if(streamInfo == null || streamInfo == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String LINEBREAK = System.getProperty("line.separator");
			// A non-empty getSongTitle() goes below the item title after one blank line, for example
			// "Title", "", then getSongTitle().
			if(streamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + LINEBREAK +
					LINEBREAK + streamInfo.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			// The status line comes from getStatus() != 0. The current-listeners string takes two
			// arguments, getCurrentListeners() and getUniqueListeners().
			activity.trackInfoShoutcast =
				((streamInfo.getStatus() != 0)
					? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
				+ LINEBREAK + activity.getString(
					R.string.metadata_current_listeners,
					new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_peak_listeners,
					new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_max_listeners,
					new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_bitrate,
					new Object[] { Integer.valueOf(streamInfo.getBitrate()) }
				);
		}
        // Cleared on every path because this source never supplies them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
		activity.trackInfoExtra = item.getComment();
		// All fields must be set before this call.
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
