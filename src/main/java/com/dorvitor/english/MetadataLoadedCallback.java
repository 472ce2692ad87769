package com.dorvitor.english;

/**
 * Handles response from the audio metadata task.
 *
 */
final class MetadataLoadedCallback implements MetadataCallback4 {

   final Audio63503 activity;
   final AudioItem item;

   /**
    * Creates a new {@link MetadataLoadedCallback} instance.
    *
    * @param audioActivity The list activity instance.
    * @param audioItem The item to fetch metadata for.
    */
   MetadataLoadedCallback(final Audio63503 audioActivity, final AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
   }

   /**
    * Handles being passed track metadata.
    *
    * @param trackMetadata The loaded metadata, or null.
    */
   @Override
   public void onMetadataLoaded(final TrackMetadata trackMetadata) {
      // remove loading dialog
      activity.removeDialog(3);
      activity.clearPendingItem();

      activity.trackInfoTitle = item.getTitle();
      // A null result still opens the dialog, with artist, album and year blank. The title and
      // comment always come from the item.
      if (trackMetadata != null) {
         activity.trackInfoArtist = trackMetadata.getArtist();
         activity.trackInfoAlbum = trackMetadata.getAlbum();
         activity.trackInfoYear = trackMetadata.getYear();
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      // The fields live on the activity and are reused, so stream details from an earlier request
      // are cleared here.
      activity.trackInfoShoutcast = "";
      activity.trackInfoComment = item.getComment();

      // The dialog view is filled before showingTrackInfo is set and the dialog opens.
      // DismissFlagOnClick and DismissFlagOnCancel clear the flag again.
      activity.populateTrackInfo();

      activity.showingTrackInfo = true;
      activity.clearTrackInfoTask();

      activity.showDialog(2);

      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
