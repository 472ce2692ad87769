/*
 * Builds the track-info dialog text from stream server statistics for one item. For a usable
 * result, the current song is appended to the title after a blank line, and a multi-line status
 * block goes into trackInfoShoutcast. Otherwise only the item title is shown. Artist, album and
 * year are always emptied, and dialog 3 gives way to dialog 2.
 */
package com.dorvitor.english;

final class Audio63671TrackInfoCallback implements StreamInfoListener2
{
	final Audio63671 owner;
	final AudioItem item;
	
	Audio63671TrackInfoCallback(Audio63671 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void onStreamInfo(StreamInfo streamInfo) 
	{

		owner.removeDialog(3);
		owner.clearInfoTask();
		
		// The result is compared with StreamInfo.empty() by reference, and both that case and null
		// take the plain-title branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
        	String lineSep = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0)
			{
				// For example, an item title "Radio" and a song "Tune" give "Radio", two line
				// separators, then "Tune".
				owner.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
			}
			else
			{
				owner.trackInfoTitle = item.getTitle();
			}
			
        	StringBuilder sb = new StringBuilder();

			// Any nonzero status counts as online.
			if (streamInfo.getStatus() != 0)
			{
				sb.append(owner.getString(R.string.metadata_status_online));
			}
			else
			{
				sb.append(owner.getString(R.string.metadata_status_offline));
			}
			
			sb.append(lineSep);

			// Each statistic is formatted through a string resource and followed by a line
			// separator, except the last bitrate line.
			sb.append(owner.getString(R.string.metadata_current_listeners,
					streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
			
			sb.append(lineSep);

			sb.append(owner.getString(R.string.metadata_peak_listeners,
					streamInfo.getPeakListeners()));
			
			sb.append(lineSep);
			
			sb.append(owner.getString(R.string.metadata_max_listeners,
					streamInfo.getMaxListeners()));
			
			sb.append(lineSep);
			
			sb.append(owner.getString(R.string.metadata_bitrate,
					streamInfo.getBitrate()));
			
			owner.trackInfoShoutcast = sb.toString();
		}
		else
		{
			owner.trackInfoTitle = item.getTitle();
			
			owner.trackInfoShoutcast = "";
		}
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoUrl = item.getUri();

		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
