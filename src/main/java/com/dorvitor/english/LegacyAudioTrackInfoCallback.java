/*
 * Shows the track info dialog once metadata loads. It removes dialog 3 and clears the pending item
 * and task, then copies the title and comment from the item. Artist, album and year come from the
 * metadata, or become empty strings when the metadata is null.
 */
package com.dorvitor.english;

final class LegacyAudioTrackInfoCallback implements MetadataCallback4
{
	LegacyAudioTrackInfoCallback(Audio63636 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		
		activity.pendingTrackInfoItem = null;
		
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
		
		// Zeroing scrollY means a later scroll to this offset goes to the top.
		activity.scrollY = 0;
		
		activity.showingTrackInfo = true;
		
		activity.trackInfoTask = null;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final Audio63636 activity;
	final AudioItem item;
}
