/*
 * Turns a stream-info response for one item into the activity's track-info fields and opens the
 * track info dialog. First the loading dialog is removed and the task is let go. A null or empty
 * response leaves only the item's title and a blank stream summary. Otherwise the song title and a
 * status and listener summary are added.
 */
package com.dorvitor.english;

/**
 * Shoutcast request handler.
 *
 */
final class StreamInfoHandler implements StreamInfoListener2 {

   final Audio63504 activity;
   final AudioItem item;

   /**
    * Creates a new {@link StreamInfoHandler} instance.
    *
    * @param audioActivity The list activity instance.
    * @param audioItem The item to fetch metadata for.
    */
   StreamInfoHandler(final Audio63504 audioActivity, final AudioItem audioItem) {
      activity = audioActivity;
      item = audioItem;
   }

   @Override
   public void onStreamInfo(final StreamInfo streamInfo) {
      // remove loading dialog
      activity.removeDialog(3);
      activity.trackInfoTask = null;

      // construct pretty info
      if (streamInfo == null || streamInfo == StreamInfo.empty()) {
         // request failed
         activity.trackInfoTitle = item.getTitle();
         activity.trackInfoShoutcast = "";
      } else {
         // Lines are joined with the platform separator, so title "Radio" and song "News" become
         // "Radio", a blank line, then "News".
         final String eol = System.getProperty("line.separator");

         if (streamInfo.getSongTitle().length() > 0) {
            activity.trackInfoTitle = item.getTitle() + eol + eol + streamInfo.getSongTitle();
         } else {
            activity.trackInfoTitle = item.getTitle();
         }

         // format shoutcast details
         String status;

         // A status of 0 reads as offline and any other value reads as online.
         if (streamInfo.getStatus() == 0) {
            status = activity.getString(R.string.metadata_status_offline);
         } else {
            status = activity.getString(R.string.metadata_status_online);
         }
         // The summary has five lines: status, current and unique listeners, peak, maximum and
         // bitrate.
         activity.trackInfoShoutcast =
            status + eol + activity.getString(R.string.metadata_current_listeners,
               streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + eol +
               activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) +
               eol + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
               eol + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
      }

      // Stream responses never carry artist, album or year, so these are always blank.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.getComment();

      // The saved scroll offset starts over at zero for each new info.
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.trackInfoItem = null;
      activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
