/*
 * Callback run when metadata for an item is ready. It removes dialog 3, fills Audio63656's
 * trackInfo fields from the item and the metadata, marks the info as showing and opens dialog 2.
 */
package com.dorvitor.english;

final class MediaMetadataCallback5 implements MetadataCallback4 {
   final Audio63656 activity;
   final AudioItem item;
   
   MediaMetadataCallback5(Audio63656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.pendingInfoItem = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      // A null result still opens dialog 2, with artist, album and year set to empty strings so
      // that no values from an earlier lookup remain.
      if (metadata != null) {
         this.activity.trackInfoArtist = metadata.getArtist();
         this.activity.trackInfoAlbum = metadata.getAlbum();
         this.activity.trackInfoYear = metadata.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast text is emptied on this path.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getComment();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // trackInfoTask is cleared only after all fields are set, just before showDialog.
      this.activity.trackInfoTask = null;
      this.activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
