package com.dorvitor.english;

/**
 * Fills the track info fields from a stream info result and shows dialog 2. A null result and
 * StreamInfo.a() (compared by identity) both fall back to the item title alone.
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
	public final void onStreamInfoReceived(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		activity.cancelLoadingTrackInfo();
		// Both fallback cases leave trackInfoShoutcast empty, so no stale status lines carry over
		// from an earlier track.
		if(streamInfo == null || streamInfo == StreamInfo.a())
		{
			activity.trackInfoTitle = item.c();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String LINEBREAK = System.getProperty("line.separator");
			// A non-empty h() goes below the item title after one blank line, for example "Title",
			// "", then h().
			if(streamInfo.h().length() > 0)
				activity.trackInfoTitle = item.c() + LINEBREAK +
					LINEBREAK + streamInfo.h();
			else
				activity.trackInfoTitle = item.c();
			// The status line comes from c() != 0. The current-listeners string takes two
			// arguments, b() and f(); the others take one each.
			activity.trackInfoShoutcast =
				((streamInfo.c() != 0)
					? activity.getString(R.string.metadata_status_online)
					: activity.getString(R.string.metadata_status_offline))
				+ LINEBREAK + activity.getString(
					R.string.metadata_current_listeners,
					new Object[] { Integer.valueOf(streamInfo.b()), Integer.valueOf(streamInfo.f()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_peak_listeners,
					new Object[] { Integer.valueOf(streamInfo.d()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_max_listeners,
					new Object[] { Integer.valueOf(streamInfo.e()) }
				) + LINEBREAK + activity.getString(
					R.string.metadata_bitrate,
					new Object[] { Integer.valueOf(streamInfo.g()) }
				);
		}
        // Cleared on every path because this source never supplies them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
		activity.trackInfoExtra = item.d();
		// All fields must be set before this call, which builds the message from them.
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		Analytics.b("Audio", "Show Track Info", "7.html");
	}
}
