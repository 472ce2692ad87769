/*
 * Turns the result of a stream-info lookup into the content of the track-info dialog, then shows
 * that dialog. It first removes dialog 3 and clears the lookup task through the activity's static
 * helpers. It then builds the title and status text, blanks artist, album and year, copies the
 * item's comment into trackInfoDetail, resets the scroll offset, shows dialog 2 and logs an
 * analytics event.
 */
package com.dorvitor.english;

final class AltStreamInfoDialogCallback implements StreamInfoListener2
{
	final Audio63654 activity;
	final AudioItem item;
	
	AltStreamInfoDialogCallback(Audio63654 activity, AudioItem streamItem)
	{
		this.activity = activity;
		this.item = streamItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.removeDialog(3);
		Audio63654.clearTrackInfoTask(activity);
		
		String status = "";
		if(streamInfo != null)
		{
			// This compares by reference, so only the StreamInfo.empty() instance itself takes the
			// else branch. Both the null case and the empty case leave trackInfoStatus as "" and
			// use the plain item title.
			if(streamInfo != StreamInfo.empty())
			{
				String newline = System.getProperty("line.separator");
				
				// A non-empty song title goes below the item title with a blank line between them.
				// For example, "Radio" and "Song" give "Radio", an empty line, then "Song".
				if(streamInfo.getSongTitle().length() > 0)
				{
					activity.trackInfoTitle = item.getTitle()
							+newline
							+newline
							+streamInfo.getSongTitle();
				}
				else
				{
					activity.trackInfoTitle = item.getTitle();
				}
				
				String streamStatus;
				if(streamInfo.getStatus() != 0)
					streamStatus = activity.getString(R.string.metadata_status_online);
				else
					streamStatus = activity.getString(R.string.metadata_status_offline);
				String streamListeners = activity.getString(R.string.metadata_current_listeners,
						streamInfo.getCurrentListeners(),
						streamInfo.getUniqueListeners());
				String streamPeak = activity.getString(R.string.metadata_peak_listeners
						,streamInfo.getPeakListeners());
				String streamMax = activity.getString(R.string.metadata_max_listeners
						,streamInfo.getMaxListeners());
				String streamBitrate = activity.getString(R.string.metadata_bitrate
						,streamInfo.getBitrate());

				// The status text has five lines joined by the platform line separator: online
				// state, listeners, peak, maximum and bitrate. Any nonzero status counts as
				// online.
				status = streamStatus 
						+newline
						+streamListeners
						+newline
						+streamPeak
						+newline
						+streamMax
						+newline
						+streamBitrate;
				
				activity.trackInfoStatus = status;
			}
			else
			{
				activity.trackInfoTitle = item.getTitle();
				activity.trackInfoStatus = status;
			}
		}
		else
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoStatus = status;
		}
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		
		activity.trackInfoDetail = item.getComment();
    	Audio63654.resetTrackInfoScrollY(activity);

    	activity.showingTrackInfo = true;
    	Audio63654.clearTrackInfoItem(activity);
    	activity.showDialog(2);
    	Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");	
	}
}
