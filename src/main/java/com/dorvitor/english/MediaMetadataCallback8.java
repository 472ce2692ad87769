/*
 * Fills the activity's track-info fields from the metadata loaded for one item, removes dialog 3,
 * clears infoTask and the pending item, shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class MediaMetadataCallback8 implements MetadataCallback4 {
   final Audio63476 audio;
   final AudioItem item;

   MediaMetadataCallback8(Audio63476 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      this.audio.pendingTrackInfo = null;
      this.audio.trackInfoTitle = this.item.getTitle();
      // With null metadata, artist, album and year become empty strings rather than null, and the
      // title and comment still come from the item.
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.getArtist();
         this.audio.trackInfoAlbum = metadata.getAlbum();
         this.audio.trackInfoYear = metadata.getYear();
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getComment();
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.infoTask = null;
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
