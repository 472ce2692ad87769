/*
 * Handles loaded tag metadata for one item: it removes dialog 3 and clears the pending item and
 * task. It then fills the activity's track-info fields, shows dialog 2 and logs an analytics
 * event.
 */
package com.dorvitor.english;

final class TrackInfoCallback9 implements MetadataCallback4 
{
	final Audio63465 audio;
	final AudioItem item;

	TrackInfoCallback9(final Audio63465 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}		
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) 
	{
    	audio.removeDialog(3);
    	audio.trackInfoItem = null;
    	
		audio.trackInfoTitle = item.getTitle();
		
		// Null metadata leaves artist, album and year as empty strings, so the dialog still opens
		// with only the title and comment.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			// no tag information available
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";		    		
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");		
	}
}
