/*
 * Fills the owner's track-info fields for one item from loaded metadata, then swaps dialog 3 for
 * dialog 2. If the metadata is null, the dialog still opens, with artist, album and year set to
 * empty strings.
 */
package com.dorvitor.english;

final class Audio63452TrackInfoCallback implements MetadataCallback4
{
	final Audio63452 owner;
	final AudioItem item;
	
	Audio63452TrackInfoCallback(Audio63452 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void onMetadataLoaded(TrackMetadata metadata) 
	{

		owner.removeDialog(3);
		owner.trackInfoItem = null;
		
		owner.trackInfoTitle = item.getTitle();
		
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.getArtist();
			owner.trackInfoAlbum = metadata.getAlbum();
			owner.trackInfoYear = metadata.getYear();
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		// The description comes from the item's own comment, not from the loaded metadata.
		owner.trackInfoDescription = item.getComment();
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");		
	}
}
