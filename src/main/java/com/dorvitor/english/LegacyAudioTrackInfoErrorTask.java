/*
 * Handles a failed metadata load by showing only the item's title and comment. It removes dialog
 * 3, clears the pending item and task, empties the other fields, zeroes scrollY and records an
 * analytics event.
 */
package com.dorvitor.english;

final class LegacyAudioTrackInfoErrorTask implements Runnable
{
	LegacyAudioTrackInfoErrorTask(Audio63636 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		
		activity.pendingTrackInfoItem = null;
		
		activity.trackInfoTask = null;
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		
		activity.scrollY = 0;
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
	
	final Audio63636 activity;
	final AudioItem item;
}
