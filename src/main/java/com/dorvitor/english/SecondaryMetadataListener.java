/*
 * Turns a stream-info result into the Audio63667 activity's track-info fields, clears the pending
 * item and task, swaps dialog 3 for dialog 2 and logs an analytics event. With usable info the
 * title gains the song title and the stream text lists status, listener counts and bitrate.
 * Otherwise these fields fall back to the bare item title and an empty string.
 */
package com.dorvitor.english;

final class SecondaryMetadataListener implements StreamInfoListener2
{
	final AudioItem item;
	final Audio63667 activity;

	SecondaryMetadataListener(final Audio63667 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	public final void onStreamInfo(final StreamInfo info)
	{
		activity.removeDialog(3);

		activity.pendingItem = null;
		
		String lineSeparator;
	
		// The empty check compares by reference against StreamInfo.empty().
		if (info != null && info != StreamInfo.empty())
		{
			lineSeparator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				// With song title Song and item title Radio, the title reads Radio, a blank line,
				// then Song.
				activity.infoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				activity.infoTitle = item.getTitle();
			}

			final String status = (info.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline);
	
			activity.infoShoutcast = new StringBuilder().
				append(status).append(lineSeparator).
				append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())).append(lineSeparator).
				append(activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).append(lineSeparator).
				append(activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())).append(lineSeparator).
				append(activity.getString(R.string.metadata_bitrate, info.getBitrate())).toString();
		}
		else
		{
			activity.infoTitle = item.getTitle();
			activity.infoShoutcast = "";
		}
		
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoDescription = item.getComment();

		activity.scrollY = 0;

		activity.showingTrackInfo = true;

		activity.infoTask = null;
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
