package com.dorvitor.english;

/**
 * Fills the track info fields from a stream info result and shows dialog 2. A null result and
 * StreamInfo.empty() (compared by identity) both fall back to the item title alone.
 */
final class TrackInfoCallback17 implements StreamInfoListener2
{
	final Audio63491 activity;
	final AudioItem item;

	TrackInfoCallback17(Audio63491 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		// Both fallback cases leave trackInfoShoutcast empty, so no stale status lines carry over
		// from an earlier track.
		if(streamInfo == null || streamInfo == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String LINEBREAK = System.getProperty("line.separator");
			// A non-empty song title goes below the item title after one blank line, for example "Title",
			// "", then the song title.
			if(streamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + LINEBREAK +
					LINEBREAK + streamInfo.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			// The status line comes from getStatus() != 0. The current-listeners string takes two
			// arguments, current and unique listeners; the others take one each.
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
		activity.trackInfoDescription = item.getComment();
		// All fields must be set before this call, which builds the message from them.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
