/*
 * Turns stream info for one item into the activity's track-info fields and opens dialog 2. With
 * valid info, the title gains the song title and a five-line status text is built; otherwise only
 * the item title is used. Artist, album and year are always cleared, and the description comes
 * from the item comment. The scroll offset resets to 0, infoTask is cleared and an analytics event
 * is logged.
 */
package com.dorvitor.english;

final class TrackInfoCallback12 implements StreamInfoListener2 {
   final Audio63476 audio;
   final AudioItem item;

   TrackInfoCallback12(Audio63476 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.audio.removeDialog(3);
      this.audio.pendingTrackInfo = null;
      // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
      // info.
      if(info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: title "Radio" and song "Song" give "Radio", then two line separators, then
         // "Song"; an empty song title leaves just "Radio".
         if(info.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }

         Audio63476 activity = this.audio;
         StringBuilder builder = new StringBuilder();
         int statusRes;
         // Any non-zero status counts as online.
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
