/*
 * Shows track info for an item when only its title and URI are known. It removes dialog 3, clears
 * the pending item and the info loader, blanks artist, album, year and the stream summary, then
 * prepares and shows dialog 2.
 */
package com.dorvitor.english;

final class ErrorTrackInfoRunnable3 implements Runnable {

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio63482.clearPendingItem(audio);
		Audio63482.clearInfoLoader(audio);
		
		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoPath = item.getUri();
		
		Audio63482.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		//Report dialog display event.
		Analytics.trackSecondaryEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}

	ErrorTrackInfoRunnable3(Audio63482 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio63482 audio;
	final AudioItem item;
}
