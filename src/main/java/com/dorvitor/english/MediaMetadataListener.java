/*
 * When track metadata arrives, fills the activity's info fields, with title and description from
 * the item and artist, album and year from the metadata. It then replaces dialog 3 with dialog 2
 * and logs the lookup.
 */
package com.dorvitor.english;

final class MediaMetadataListener implements MetadataCallback4
{
	final AudioItem item;
	final Audio63666 activity;

	MediaMetadataListener(final Audio63666 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		activity.removeDialog(3);

		activity.pendingInfoItem = null;

		activity.infoTitle = item.getTitle();

		// A null result leaves artist, album and year blank rather than null.
		if (metadata != null)
		{
			activity.infoArtist = metadata.getArtist();
			activity.infoAlbum = metadata.getAlbum();
			activity.infoYear = metadata.getYear();
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}

		activity.infoShoutcast = "";
		activity.infoDescription = item.getComment();

		activity.infoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.trackInfoTask = null;
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
