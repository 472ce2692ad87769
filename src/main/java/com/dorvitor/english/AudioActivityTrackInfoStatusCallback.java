/*
 * Builds the track info dialog from stream status after removing dialog 3 and clearing the pending
 * item. With usable info, it appends the current song to the item title and writes the online
 * state, listener counts and bitrate into trackInfoShoutcast, one per line. Otherwise only the
 * title is shown. Either way, the metadata fields are blanked and the dialog appears.
 */
package com.dorvitor.english;

final class AudioActivityTrackInfoStatusCallback implements StreamInfoListener2
{
	AudioActivityTrackInfoStatusCallback(Audio63637 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo info)
	{
		activity.removeDialog(3);
		
		activity.pendingItem = null;
		
		// empty() is compared by identity, so only that exact instance counts as missing info.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0)
			{
				// The two separators leave a blank line: a title "Radio" with song "Tune" gives
				// Radio, an empty line, then Tune.
				activity.trackInfoTitle = item.getTitle()
					+ lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
				activity.trackInfoTitle = item.getTitle();
			
			activity.trackInfoShoutcast = 
				(info.getStatus() != 0 ? 
					activity.getString(R.string.metadata_status_online) : 
					activity.getString(R.string.metadata_status_offline))
				+ lineSeparator + 
					activity.getString(R.string.metadata_current_listeners,
					info.getCurrentListeners(), info.getUniqueListeners())
				+ lineSeparator + 
				activity.getString(R.string.metadata_peak_listeners, 
					info.getPeakListeners()) + lineSeparator + 
				activity.getString(R.string.metadata_max_listeners, 
					info.getMaxListeners()) + lineSeparator + 
				activity.getString(R.string.metadata_bitrate, 
					info.getBitrate());
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		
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
	
	final Audio63637 activity;
	final AudioItem item;
}
