/*
 * Builds the track-info dialog from the item alone when details cannot be read. It closes dialog
 * 3, clears the pending lookup, keeps only title and comment, resets scroll, shows dialog 2 and
 * logs an event.
 */
package com.dorvitor.english;

final class ErrorTrackInfoRunnable2 implements Runnable {
	private final AudioItem item; private final Audio63467 audio;
	ErrorTrackInfoRunnable2(final Audio63467 audio, final AudioItem item) { this.audio=audio; this.item=item; }
        public final void run() {
		audio.removeDialog(3); audio.trackInfoItem = null; audio.infoTask = null;
		audio.trackTitle = item.getTitle(); audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = "";
		audio.trackShoutcast = ""; audio.trackDescription = item.getComment(); audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true; audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
