/*
 * Callback for stream information about an item. It removes dialog 3 and clears pendingInfoItem.
 * It then builds the title and a statistics text in Audio63656's trackInfo fields and opens dialog
 * 2.
 */
package com.dorvitor.english;

final class StreamInfoDialogCallback2 implements StreamInfoListener2 {
   final Audio63656 activity;
   final AudioItem item;
   
   StreamInfoDialogCallback2(Audio63656 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.activity.removeDialog(3);
      this.activity.pendingInfoItem = null;
      // The StreamInfo.empty() instance is compared by identity and handled like null: the title
      // is just the item title and the statistics text is empty.
      if (info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0) {
            // Example: item title T with song title S gives T, two line separators, then S. An
            // empty song title leaves only T.
            this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.activity.trackInfoTitle = this.item.getTitle();
         }

         String status;
         // Any nonzero status picks the online string, and 0 picks offline.
         if (info.getStatus() != 0) {
            status = this.activity.getString(R.string.metadata_status_online);
         } else {
            status = this.activity.getString(R.string.metadata_status_offline);
         }

         // Builds five lines joined by the platform line separator: status, current and unique
         // listeners, peak, maximum and bitrate. Each number is boxed as a getString format
         // argument.
         this.activity.trackInfoShoutcast = new StringBuilder()
            .append(status)
            .append(lineSeparator)
            .append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}))
            .append(lineSeparator)
            .append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}))
            .append(lineSeparator)
            .append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}))
            .append(lineSeparator)
            .append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())}))
            .toString();
      } else {
         this.activity.trackInfoTitle = this.item.getTitle();
         this.activity.trackInfoShoutcast = "";
      }

      // Artist, album and year are blanked on every path here.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoDescription = this.item.getComment();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      // trackInfoTask is cleared after showingTrackInfo is set, right before dialog 2 opens.
      this.activity.trackInfoTask = null;
      this.activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
