/*
 * Turns loaded track metadata into the track info dialog. It closes dialog 3, fills the info
 * fields from the item and, when present, the metadata, and formats them. It then clears the
 * finished task and opens dialog 2.
 */
package com.dorvitor.english;

final class MediaMetadataCallback7 implements MetadataCallback4 {
    final Audio63460 audio;
    final AudioItem item;
    
    MediaMetadataCallback7(final Audio63460 outerInstance, final AudioItem item) { 
        this.audio = outerInstance;
        this.item = item;
        }

    /**
     * Updates the track information dialog's text
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearPendingItem();
        
        audio.trackInfoTitle = item.getTitle();
        // A null metadata result still shows the dialog, with artist, album and year blank so
        // values from an earlier track do not remain in the shared fields.
        if(null != metadata) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoStatus = "";
        audio.trackInfoDescription = item.getComment();
        audio.formatTrackInfo();
        audio.showingTrackInfo = true;
        
        // Drop the finished track info task
        audio.clearInfoTask();
        
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
        		"MediaMetadata");
    }
}
