/*
 * Fills the activity's track-info fields for one item from loaded metadata, closes dialog 3 and
 * opens dialog 2. Null metadata gives empty artist, album and year, while title and description
 * still come from the item.
 */
package com.dorvitor.english;

final class TrackInfoCallbackAlt4 implements MetadataCallback4 
{
	final AudioItem item;
	final Audio63478 audio;
	
	TrackInfoCallbackAlt4(Audio63478 aA, AudioItem ai)
	{
		audio = aA;
		item = ai;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.getTitle();
		if(trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.getArtist();
			audio.trackInfoAlbum = trackmetadata.getAlbum();
			audio.trackInfoYear = trackmetadata.getYear();
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Clearing trackInfoTask before the dialog opens marks the request as finished, so a later
		// cancel has nothing left to cancel.
		audio.trackInfoTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}	
}
