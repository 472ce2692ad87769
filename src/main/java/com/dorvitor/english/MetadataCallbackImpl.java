/*
 * Fills the info fields of Audio63482 from metadata loaded for one item and shows dialog 2 after
 * removing dialog 3 and clearing the pending item. Null metadata leaves artist, album and year
 * empty instead of failing. The stream summary is always empty, and the path is the item's URI.
 */
package com.dorvitor.english;

final class MetadataCallbackImpl implements MetadataCallback4 {

	/* (non-Javadoc)
	 * @see com.dorvitor.english.MetadataCallback4#onMetadataLoaded(com.dorvitor.english.TrackMetadata)
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		
		Audio63482.clearPendingItem(audio);
		
		audio.infoTitle = item.getTitle();
		
		if (metadata != null) {
			audio.infoArtist = metadata.getArtist();
			audio.infoAlbum = metadata.getAlbum();
			audio.infoYear = metadata.getYear();
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoShoutcast = "";
		audio.infoPath = item.getUri();
		
		Audio63482.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio63482.clearInfoLoader(audio);
		audio.showDialog(2);
		
		//Report dialog display event.
		Analytics.trackSecondaryEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}

	MetadataCallbackImpl(Audio63482 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio63482 audio;
	final AudioItem item;
}
