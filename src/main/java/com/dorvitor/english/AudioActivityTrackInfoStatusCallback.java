package com.dorvitor.english;

final class AudioActivityTrackInfoStatusCallback implements StreamInfoListener2
{
	AudioActivityTrackInfoStatusCallback(AudioBrowserActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Builds the info from stream status. A non-empty song title goes under the item title after a
	 * blank line.
	 */
	@Override
	public void onStreamInfoLoaded(StreamInfo info)
	{
		activity.removeDialog(3);
		
		AudioBrowserActivity.access$4400(activity);
		
		// A null or empty StreamInfo leaves only the item title and an empty status block. Artist,
		// album and year are always empty on this path.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			
			if (info.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = item.getTitle()
					+ lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
				activity.trackInfoTitle = item.getTitle();
			
			// The block has one line each: online state (any non-zero status counts as online),
			// current/unique listeners, peak, maximum, bitrate.
			activity.trackInfoShoutcast = 
				(info.getStreamStatus() != 0 ? 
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
		activity.trackInfoComment = item.getComment();
		
		AudioBrowserActivity.access$4800(activity);
		
		activity.showingTrackInfo = true;
		
		AudioBrowserActivity.access$5100(activity);
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
	
	final AudioBrowserActivity activity;
	final AudioItem item;
}
