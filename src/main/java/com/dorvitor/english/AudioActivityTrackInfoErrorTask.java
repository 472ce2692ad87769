/*
 * After a metadata failure, shows the track info dialog with only the item's title and comment. It
 * removes dialog 3, clears the pending item and task, blanks the other fields, resets the scroll
 * offset and records an analytics event.
 */
package com.dorvitor.english;

final class AudioActivityTrackInfoErrorTask implements Runnable
{
	AudioActivityTrackInfoErrorTask(Audio63637 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		
		activity.pendingItem = null;
		
		activity.infoTask = null;
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
	
	final Audio63637 activity;
	final AudioItem item;
}
