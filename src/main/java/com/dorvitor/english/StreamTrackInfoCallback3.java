/*
 * Fills an Audio63484 screen's track-info fields from loaded media metadata for one item and swaps
 * dialog 3 for dialog 2. Null metadata blanks artist, album and year; the title and location
 * always come from the item itself, and the stream-status text is always empty.
 */
package com.dorvitor.english;

final class StreamTrackInfoCallback3 implements MetadataCallback4 {
   final Audio63484 audio;
   final AudioItem item;

   StreamTrackInfoCallback3(Audio63484 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      // The loading dialog and the info task are cleared first, before any field changes.
      this.audio.clearInfoTask();
      this.audio.trackInfoTitle = this.item.getTitle();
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
      this.audio.trackInfoLocation = this.item.getUri();
      this.audio.populateTrackInfo();
      // Set before showDialog(2). ResetFlagOnCancelListener5 and ResetFlagOnClickListener4 clear
      // it again when the dialog closes.
      this.audio.showingTrackInfo = true;
      this.audio.clearPendingItem();
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
