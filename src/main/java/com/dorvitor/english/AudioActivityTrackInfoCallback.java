/*
 * Turns loaded metadata into the track info dialog. It removes dialog 3, clears the pending item
 * and task, and takes the title and comment from the item. Artist, album and year come from the
 * metadata, or are empty strings when it is null.
 */
package com.dorvitor.english;

final class AudioActivityTrackInfoCallback implements MetadataCallback4
{
	AudioActivityTrackInfoCallback(Audio63637 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.getTitle();
		
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		
		// Zeroing the offset makes a later scroll to trackInfoScrollY land at the top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		activity.infoTask = null;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final Audio63637 activity;
	final AudioItem item;
}
