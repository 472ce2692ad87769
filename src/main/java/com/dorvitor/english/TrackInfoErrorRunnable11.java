/*
 * Shows dialog 2 built from the item alone: title and comment are kept, and every other track
 * field is emptied. An analytics event labelled as an error is recorded.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable11 implements Runnable {
   final Audio63672 audio;
   final AudioItem item;

   TrackInfoErrorRunnable11(Audio63672 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and pendingItem and infoTask are cleared before dialog 2 opens, the
      // same order the info callbacks use.
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      this.audio.infoTask = null;
      this.audio.trackTitle = this.item.getTitle();
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.getComment();
      // The scroll offset restarts at 0 for the new dialog.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
