/*
 * Turns stream info for an item into track-info text and shows dialog 2. It first removes dialog 3
 * and clears the pending item, then sets the title and a multi-line status block. It blanks
 * artist, album and year and logs the event.
 */
package com.dorvitor.english;

final class ShowOnlineInfoCallback
	implements StreamInfoListener2
{
	final Audio63490 activity;
	final AudioItem item;

	ShowOnlineInfoCallback(Audio63490 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo paramStreamInfo)
	{
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		// Null, or the very StreamInfo.empty() instance (compared by reference), counts as no
		// info: title only and empty stream text.
		if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
		{
			String str1 = System.getProperty("line.separator");
			// With a song title, the item title is followed by a blank line and the song, for
			// example "Station", separator, separator, "Song".
			if (paramStreamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = (item.getTitle() + str1 + str1 + paramStreamInfo.getSongTitle());
			else
				activity.trackInfoTitle = item.getTitle();
			String str2;
			// Any non-zero status reads as online; only 0 reads as offline.
			if (paramStreamInfo.getStatus() != 0)
				str2 = activity.getString(R.string.metadata_status_online);
			else
				str2 = activity.getString(R.string.metadata_status_offline);
			// Current and unique listener counts share one format string; peak, max and bitrate
			// each use their own.
			String str3 = activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getCurrentListeners()), Integer.valueOf(paramStreamInfo.getUniqueListeners()) });
			String str4 = activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getPeakListeners()) });
			String str5 = activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getMaxListeners()) });
			String str6 = activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamInfo.getBitrate()) });
			// Five lines joined by the platform separator with none at the end: status,
			// current/unique listeners, peak, max, bitrate.
			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append(str2);
			localStringBuilder.append(str1);
			localStringBuilder.append(str3);
			localStringBuilder.append(str1);
			localStringBuilder.append(str4);
			localStringBuilder.append(str1);
			localStringBuilder.append(str5);
			localStringBuilder.append(str1);
			localStringBuilder.append(str6);
			activity.trackInfoShoutcast = localStringBuilder.toString();
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Stream info supplies no artist, album or year, so both branches leave them empty.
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
