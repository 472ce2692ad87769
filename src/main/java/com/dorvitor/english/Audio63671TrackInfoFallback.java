/*
 * Opens the info dialog with only the item's title and URI when no metadata could be read, and
 * logs an error-labelled analytics event.
 */
package com.dorvitor.english;

final class Audio63671TrackInfoFallback implements Runnable
{
	final Audio63671 owner;
	final AudioItem item;
	
	Audio63671TrackInfoFallback(Audio63671 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void run()
	{
		// The progress dialog and task are cleared first, the same way the success path clears
		// them.
		owner.removeDialog(3);
		owner.clearInfoTask();
		
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoUrl = item.getUri();
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
