package com.dorvitor.english;

/**
 * Shows dialog 2 with the title plus artist, album and year from the metadata. Null metadata
 * leaves those blank.
 */
final class MediaMetadataCallback5 implements MetadataCallback4 {
   final Audio63656 activity;
   final AudioItem item;
   
   MediaMetadataCallback5(Audio63656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      Audio63656.access$4400(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();
      if (metadata != null) {
         this.activity.trackInfoArtist = metadata.getArtist();
         this.activity.trackInfoAlbum = metadata.getAlbum();
         this.activity.trackInfoYear = metadata.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast text stays empty here. Only the stream-info callbacks fill it.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoExtra = this.item.getDetails();
      Audio63656.access$4800(this.activity);
      this.activity.showingTrackInfo = true;
      Audio63656.access$5100(this.activity);
      this.activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
