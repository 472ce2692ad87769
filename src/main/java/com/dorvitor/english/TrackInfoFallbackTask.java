package com.dorvitor.english;

/**
 * In the event of an error extracting or downloading metadata.
 *
 */
final class TrackInfoFallbackTask implements Runnable {

   final Audio63503 activity;
   final AudioItem item;

   /**
    * Creates a new {@link TrackInfoFallbackTask} instance.
    *
    * @param audioActivity The list activity instance.
    * @param audioItem The item to fetch metadata for.
    */
   TrackInfoFallbackTask(final Audio63503 audioActivity, final AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
   }

   /**
    * The outcome matches a null metadata result: the item's title and comment are shown and every
    * other field is blank. Only the analytics label differs.
    */
   @Override
   public void run() {
      // failed, just show the item's own details
      activity.removeDialog(3);
      // The pending item and the task are let go before the fields are filled.
      activity.clearPendingItem();
      activity.clearTrackInfoTask();

      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoComment = item.getComment();

      activity.populateTrackInfo();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
