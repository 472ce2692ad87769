package com.dorvitor.english;

/**
 * Fallback path: dialog 2 shows only title and location, with every other field blank.
 */
final class TrackInfoFallback2 implements Runnable {
   final Audio63483 audio;
   final AudioItem item;

   TrackInfoFallback2(Audio63483 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Audio63483.access$4400(this.audio);
      Audio63483.access$5100(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoLocation = this.item.getLocation();
      Audio63483.access$4800(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      // This analytics label separates this path from the metadata path.
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
