package com.dorvitor.english;

/**
 * Turns loaded TrackMetadata for one item into the track-info dialog. It removes dialog 3, takes
 * the title and comment from the item and the artist, album and year from the metadata, then shows
 * dialog 2 and logs an event.
 */
final class Audio63486MetadataListener implements MetadataCallback4 {
    
    final Audio63486 activity;
    final AudioItem item;
    Audio63486MetadataListener(final Audio63486 theActivity, final AudioItem theItem) { 
        activity = theActivity; item = theItem;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata info) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result gives empty artist, album and year; the dialog then looks like the one
        // from Audio63486ErrorInfoRunnable, and only the analytics label differs.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream text is always empty for this source.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // The scroll offset is reset so the dialog opens at the top when Audio63486ScrollRunnable
        // runs.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Here trackInfoTask is cleared after the fields are filled.
        activity.trackInfoTask = null;
        activity.showDialog(2);
        
        Analytics.trackSecondaryEvent("Audio","Show Track Info","MediaMetadata");
    }
}
