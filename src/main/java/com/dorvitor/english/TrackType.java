package com.dorvitor.english;

/**
 * Where a track comes from and how it is played. The names are the values of a screen's
 * {@code R.array.AudioNNNNN_track_types}, one per track file.
 */
public enum TrackType
{
	/** A file in the app's assets, relative to the playlist's folder. */
	ASSET,
	/** A file on the device, by path. */
	FILE,
	/** A remote audio file, streamed by URL and kept in the audio cache. */
	URL,
	/** A live stream (radio): no duration, never cached or set as a ringtone. */
	LIVE_STREAM,
	/** A playlist file (m3u, pls) whose entries replace it when the playlist is expanded. */
	PLAYLIST;

	public boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}
}
