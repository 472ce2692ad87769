/*
 * Callback for stream information about an item, for Audio63657. It removes dialog 3 and clears
 * trackInfoItem. It then fills the trackInfo title and statistics fields and opens dialog 2.
 */
package com.dorvitor.english;

final class StreamInfoDialogCallback22 implements StreamInfoListener2 {
   final Audio63657 activity;
   final AudioItem item;


   StreamInfoDialogCallback22(Audio63657 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoItem = null;
      // Identity comparison with StreamInfo.empty() makes that instance behave like null: plain
      // item title and an empty statistics text.
      if(info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item title T and song title S give T, two line separators, S. With an empty
         // song title the title is T alone.
         if(info.getSongTitle().length() > 0) {
            this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.activity.trackInfoTitle = this.item.getTitle();
         }

         String status;
         // Nonzero status means the online string; 0 means offline.
         if(info.getStatus() != 0) {
            status = this.activity.getString(R.string.metadata_status_online);
         } else {
            status = this.activity.getString(R.string.metadata_status_offline);
         }

         // Five lines separated by the platform line separator: status, current and unique
         // listeners, peak, maximum, bitrate. The numbers are boxed into getString's format
         // arguments.
         this.activity.trackInfoShoutcast = (new StringBuilder()).append(status).append(lineSeparator).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())})).append(lineSeparator).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())})).toString();
      } else {
         this.activity.trackInfoTitle = this.item.getTitle();
         this.activity.trackInfoShoutcast = "";
      }

      // Artist, album and year are always emptied on this path.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoDescription = this.item.getComment();
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoTask = null;
      this.activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
