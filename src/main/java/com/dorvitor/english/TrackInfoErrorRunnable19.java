/*
 * Shows dialog 2 with only the item's title and comment, after removing dialog 3 and clearing the
 * pending item and the task. Artist, album, year and the status text are emptied, the scroll
 * resets to 0 and an analytics event marks this error path.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable19 implements Runnable {
   final Audio63476 audio;
   final AudioItem item;

   TrackInfoErrorRunnable19(Audio63476 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.pendingTrackInfo = null;
      this.audio.infoTask = null;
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
