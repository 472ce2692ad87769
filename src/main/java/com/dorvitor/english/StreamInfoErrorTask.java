package com.dorvitor.english;

/**
 * Fallback when track info cannot be read: dialog 2 shows only the title and details. Here
 * trackInfoTask is cleared before the fields are set, not after showingTrackInfo as in the
 * callbacks.
 */
final class StreamInfoErrorTask implements Runnable {
   final Audio63656 activity;
   final AudioItem item;
   
   StreamInfoErrorTask(Audio63656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingInfoItem = null;
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getComment();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
