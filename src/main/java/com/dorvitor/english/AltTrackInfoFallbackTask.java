package com.dorvitor.english;

/**
 * In the event of an error extracting or downloading metadata.
 *
 */
final class AltTrackInfoFallbackTask implements Runnable {

   final Audio63504 activity;
   final AudioItem item;

   /**
    * Creates a new {@link AltTrackInfoFallbackTask} instance.
    *
    * @param audioActivity The list activity instance.
    * @param audioItem The item to fetch metadata for.
    */
   AltTrackInfoFallbackTask(final Audio63504 audioActivity, final AudioItem audioItem) {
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
      // The pending info timeout is cancelled before the fields are filled.
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;

      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getComment();

      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
