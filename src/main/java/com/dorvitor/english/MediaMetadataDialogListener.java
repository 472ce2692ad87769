/*
 * Receives loaded metadata for one item, closes dialog 3, and fills the activity's track-info
 * fields from the item and the metadata. It then clears the running task, opens dialog 2, and logs
 * the event.
 */
package com.dorvitor.english;

/**
 * Callback listener for audio metadata in Audio63676.
 * Captures activity reference and item.
 */
final class MediaMetadataDialogListener implements MetadataCallback4 {
    final Audio63676 activity;
    final AudioItem item;
    
    MediaMetadataDialogListener(Audio63676 act, AudioItem itm) {
        activity = act;
        item = itm;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank rather than
        // keeping values from an earlier track.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // ScrollPositionRunnable scrolls to this value, so the new info starts at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
