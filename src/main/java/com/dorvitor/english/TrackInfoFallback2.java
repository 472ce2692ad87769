/*
 * Shows the track-info dialog for an item whose metadata could not be read, using only its title
 * and comment and blanking every other field. It removes dialog 3, drops the loader and pending
 * item, resets the scroll to 0 and then shows dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoFallback2 implements Runnable {
   final Audio63483 audio;
   final AudioItem item;

   TrackInfoFallback2(Audio63483 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoItem = null;
      this.audio.trackInfoLoader = null;
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getComment();
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
