/*
 * Shows the track info dialog when no metadata could be read. It closes dialog 3, clears the
 * pending item and the task, and fills the info fields from the item's title and comment alone
 * with the rest blank. It then formats them, sets the shown flag before opening dialog 2, and logs
 * the event.
 */
package com.dorvitor.english;

final class ErrorInfoRunnable3 implements Runnable {
    final Audio63460 audio;
    final AudioItem item;
    
    ErrorInfoRunnable3(final Audio63460 outerInstance, final AudioItem     inItem) {
        this.audio = outerInstance;
        item = inItem;
    }

    /**
     * Updates the track information dialog's text
     */
    @Override
    public final void run() {
		audio.removeDialog(3);
		audio.clearPendingItem();
		
		// Drop the finished track info task
		audio.clearInfoTask();
		
			audio.trackInfoTitle = item.getTitle();
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoStatus = "";
		audio.trackInfoDescription = item.getComment();
		audio.formatTrackInfo();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
