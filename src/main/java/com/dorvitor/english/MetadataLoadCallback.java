/*
 * Receives loaded metadata for one track and turns it into the activity's track-info fields before
 * showing dialog 2. It removes dialog 3 and clears the pending item and loader. It then takes
 * title and comment from the track, and artist, album and year from the metadata.
 */
package com.dorvitor.english;

final class MetadataLoadCallback implements MetadataCallback4 {

	final Audio63646 activity;
	final AudioItem track;
	
	// Constructor
	
	MetadataLoadCallback(Audio63646 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
	
    // Events

    @Override
    public void onMetadataLoaded(TrackMetadata meta) {
    	
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = track.getTitle();
        
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (meta != null) {
            activity.trackInfoArtist = meta.getArtist();
            activity.trackInfoAlbum = meta.getAlbum();
            activity.trackInfoYear = meta.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.getComment();
        
        // ScrollToRunnable scrolls to this value, so zero starts the new info at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
        
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
