/*
 * Receives the metadata loaded for one item and fills the owner's track-info fields from it,
 * taking title and description from the item itself. It then shows dialog 2 and records an
 * analytics event.
 */
package com.dorvitor.english;

final class MediaMetadataCallback6 implements MetadataCallback4 {
   final Audio63672 audio;
   final AudioItem item;

   MediaMetadataCallback6(Audio63672 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed and the pending request is cleared before dialog 2 opens.
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      this.audio.trackTitle = this.item.getTitle();
      // With null metadata, artist, album and year become empty strings rather than null.
      if(metadata != null) {
         this.audio.trackArtist = metadata.getArtist();
         this.audio.trackAlbum = metadata.getAlbum();
         this.audio.trackYear = metadata.getYear();
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      // The stream field is emptied because this path has no stream info to put there.
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.getComment();
      // The scroll offset restarts at 0 for each new dialog.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.infoTask = null;
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
