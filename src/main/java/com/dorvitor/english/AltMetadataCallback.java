/*
 * Fills Audio63492's track info fields from loaded media metadata, then shows dialog 2 after
 * removing loading dialog 3. Title and comment always come from the item, and a null metadata
 * result blanks artist, album and year.
 */
package com.dorvitor.english;

final class AltMetadataCallback implements MetadataCallback4
{
	final Audio63492 activity;
	final AudioItem item;

	AltMetadataCallback(Audio63492 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.clearPendingItem();
		activity.trackInfoTitle = item.getTitle();
		if(metadata != null)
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
		// Metadata results carry no stream details, so the shoutcast text is cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoExtra = item.getComment();
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
