package com.dorvitor.english;

/**
 * Fallback when track info cannot be read. It shows only the title and artwork.
 */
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
        Audio63646.resetTrackInfo(activity);
        // The dialog is refreshed here, before the fields below are set.
        Audio63646.refreshInfoDialog(activity);
        
        activity.trackInfoTitle = track.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoImage = track.getArtwork();
        
        Audio63646.prepareInfoView(activity);
        activity.showingTrackInfo = true;
        // Uses the same dialog ids as the other track info callbacks.
        activity.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
