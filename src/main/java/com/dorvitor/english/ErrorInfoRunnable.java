package com.dorvitor.english;

final class ErrorInfoRunnable implements Runnable {

	/** Reference to the host component. */
	final Audio63643 audio;

	/** The audio item whose information to retrieve. */
	final AudioItem item;


	/**
	 * Run-able task for showing track information with missing metadata.
	 * 
	 * This will display the basic track information but without any metadata
	 * details.
	 * 
	 * @param host
	 *            the component to initialize with.
	 * @param audioItem
	 *            that represents the track whose information is needed.
	 */
	ErrorInfoRunnable(Audio63643 host, AudioItem audioItem) {
		audio = host;
		item = audioItem;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.infoTask = null;
		audio.infoTitle = item.getTitle();
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.getUri();
		audio.scrollPosition = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
