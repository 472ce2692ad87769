/*
 * Fills the owner's track-info fields for one item from loaded metadata, clears the pending info
 * task and item, and replaces dialog 3 with dialog 2. If the metadata is null, artist, album and
 * year become empty strings.
 */
package com.dorvitor.english;

final class Audio63671TrackInfoCallback2 implements MetadataCallback4
{
	final Audio63671 owner;
	final AudioItem item;
	
	Audio63671TrackInfoCallback2(Audio63671 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void onMetadataLoaded(TrackMetadata metadata) 
	{

		// Dialog 3 is removed here, before dialog 2 opens at the end of this method.
		owner.removeDialog(3);
		owner.clearInfoTask();
		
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
		owner.trackInfoUrl = item.getUri();
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");		
	}
}
