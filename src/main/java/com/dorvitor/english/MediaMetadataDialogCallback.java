/*
 * Runs when a metadata load finishes. It removes the progress dialog and pending item, takes the
 * title and comment from the item, blanks the stream status and resets the scroll offset, then
 * clears infoTask, shows dialog 2 and logs the event.
 */
package com.dorvitor.english;

/**
 * Shows the track-info dialog with artist, album and year from loaded metadata.
 */
final class MediaMetadataDialogCallback implements MetadataCallback4
{
	final Audio63653 activity;
	final AudioItem item;
	
	MediaMetadataDialogCallback(Audio63653 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata result)
	{
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = item.getTitle();
		
		TrackMetadata metadata = result;
		// A null result sets artist, album and year to empty strings rather than leaving earlier
		// values in place.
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
    	activity.trackInfoScrollY = 0;

    	activity.showingTrackInfo = true;
    	activity.infoTask = null;
    	activity.showDialog(2);
    	Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");			
	}
}
