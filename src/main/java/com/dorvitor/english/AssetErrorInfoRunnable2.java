/*
 * Fills the track-info fields with just the item's title and comment and blanks artist, album,
 * year and stream status. The progress dialog, pending item and info task are cleared first, then
 * dialog 2 is shown and the event is logged.
 */
package com.dorvitor.english;

final class AssetErrorInfoRunnable2 implements Runnable
{
	final Audio63653 activity;
	final AudioItem item;
	
	AssetErrorInfoRunnable2(Audio63653 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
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
    	Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");				
	}
}
