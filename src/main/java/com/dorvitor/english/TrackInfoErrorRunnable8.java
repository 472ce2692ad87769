/*
 * Handles a failed track-info read by still showing dialog 2 with only the track's title and
 * comment. It removes dialog 3, clears the pending item and loader, blanks every other info field
 * and resets the scroll position. It then logs an analytics event recording the failure path.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable8 implements Runnable {

	final Audio63646 activity;
	final AudioItem track;
	
	// Constructor
	
	TrackInfoErrorRunnable8(Audio63646 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
	
    // Event handlers and callbacks

	@Override
	public void run() {
		
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoLoader = null;
        
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getComment();
        
        // Scroll is reset so the fallback info opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
