/*
 * Fills Audio63491's track info fields from loaded media metadata, then shows dialog 2 after
 * removing loading dialog 3. Title and comment always come from the item, and a null metadata
 * result blanks artist, album and year.
 */
package com.dorvitor.english;

final class MetadataCallback7 implements MetadataCallback4
{
	final Audio63491 activity;
	final AudioItem item;

	MetadataCallback7(Audio63491 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.trackInfoItem = null;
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		// The scroll offset is reset to zero so the new dialog opens at its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
