/*
 * Copies stream info for one item into Audio63477's track-info fields and shows dialog 2. Usable
 * info adds the song title to the item title and builds a five-line status text of status,
 * listeners, peak, maximum and bitrate; otherwise the plain item title is used and the status text
 * is empty. Artist, album and year are emptied in every case, the description is the item comment,
 * scrolling restarts at 0, and infoTask and pendingInfoItem are cleared.
 */
package com.dorvitor.english;

final class TrackInfoCallback22 implements StreamInfoListener2 {
   final Audio63477 audio;
   final AudioItem item;

   TrackInfoCallback22(Audio63477 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.audio.removeDialog(3);
      this.audio.pendingInfoItem = null;
      // The empty check is by reference, so only the instance returned by StreamInfo.empty() is
      // skipped.
      if(info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item "Radio" and song "Song" yield "Radio", two line separators and "Song";
         // with no song title the result is "Radio".
         if(info.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }

         Audio63477 activity = this.audio;
         StringBuilder builder = new StringBuilder();
         int statusRes;
         // Any status other than 0 selects the online string.
         if(info.getStatus() != 0) {
            statusRes = R.string.metadata_status_online;
         } else {
            statusRes = R.string.metadata_status_offline;
         }

         activity.trackInfoShoutcast = builder.append(activity.getString(statusRes)).append(lineSeparator).append(this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())})).append(lineSeparator).append(this.audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())})).append(lineSeparator).append(this.audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())})).append(lineSeparator).append(this.audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())})).toString();
      } else {
         this.audio.trackInfoTitle = this.item.getTitle();
         this.audio.trackInfoShoutcast = "";
      }

      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoDescription = this.item.getComment();
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.infoTask = null;
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
