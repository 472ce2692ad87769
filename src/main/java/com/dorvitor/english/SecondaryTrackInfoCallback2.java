/*
 * Receives loaded metadata and fills the activity's info fields from it, using empty strings when
 * the metadata is null. It then replaces dialog 3 with dialog 2 and records an analytics event.
 */
package com.dorvitor.english;

final class SecondaryTrackInfoCallback2 implements MetadataCallback4 {
	
	final Audio63645 audio;
	final AudioItem item;
	
	SecondaryTrackInfoCallback2(Audio63645 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata info) {
		audio.removeDialog(3);
		audio.trackForInfo = null;
		audio.infoTitle = this.item.getTitle();
		
		if (info != null) {
			audio.infoArtist = info.getArtist();
			audio.infoAlbum = info.getAlbum();
			audio.infoYear = info.getYear();
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoShoutcast = "";
		audio.infoDescription = this.item.getComment();
		// Reset to 0 so the info dialog opens at the top. SecondaryScrollToPositionTask reads
		// infoScrollY when it runs.
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoLoader = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
