/*
 * When metadata arrives for Audio63489, it closes dialog 3 and resets the track info through the
 * activity. It then sets title, artist, album, year and comment from the item and metadata,
 * refreshes the display, clears the task and shows dialog 2. Null metadata gives empty artist,
 * album and year.
 */
package com.dorvitor.english;

final class ShowTrackInfoCallback4
	implements MetadataCallback4
{
	final Audio63489 activity;
	final AudioItem item;

	ShowTrackInfoCallback4(Audio63489 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
	{
		activity.removeDialog(3);
		Audio63489.resetTrackInfo(activity);
		activity.trackInfoTitle = item.getTitle();

		if (paramTrackMetadata != null)
		{
			activity.trackInfoArtist = paramTrackMetadata.getArtist();
			activity.trackInfoAlbum = paramTrackMetadata.getAlbum();
			activity.trackInfoYear = paramTrackMetadata.getYear();

		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();
		// Called only after every field is written, so the display uses the new values.
		Audio63489.updateTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		Audio63489.clearTrackInfoTask(activity);
		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
