/*
 * Turns a stream-status result for one item into the track-info fields of an Audio63484 screen and
 * shows dialog 2 in place of dialog 3. When a song title is known, the title gets it on two extra
 * lines, and the status text lists online state, listener counts and bitrate. A null or empty
 * result leaves only the item title and a blank status text. Artist, album and year are always
 * blanked, and the location is always the item's URI.
 */
package com.dorvitor.english;

final class StreamInfoDialogCallback3 implements StreamInfoListener2 {
   final Audio63484 audio;
   final AudioItem item;

   StreamInfoDialogCallback3(Audio63484 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onStreamInfo(StreamInfo result) {
      this.audio.removeDialog(3);
      this.audio.clearInfoTask();
      // The empty instance is compared by reference, so only that exact object counts as empty.
      if(result != null && result != StreamInfo.empty()) {
         String newLine = System.getProperty("line.separator");
         if(result.getSongTitle().length() > 0) {
            this.audio.trackInfoTitle = this.item.getTitle() + newLine + newLine + result.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }

         StringBuilder info = new StringBuilder();
         // Any nonzero status reads as online; only 0 reads as offline.
         info.append(result.getStatus() != 0 ? this.audio.getString(R.string.metadata_status_online)
               : this.audio.getString(R.string.metadata_status_offline));
         info.append(newLine).append(this.audio.getString(R.string.metadata_current_listeners,
               Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())));
         info.append(newLine).append(this.audio.getString(R.string.metadata_peak_listeners,
               Integer.valueOf(result.getPeakListeners())));
         info.append(newLine).append(this.audio.getString(R.string.metadata_max_listeners,
               Integer.valueOf(result.getMaxListeners())));
         info.append(newLine).append(this.audio.getString(R.string.metadata_bitrate,
               Integer.valueOf(result.getBitrate())));
         this.audio.trackInfoShoutcast = info.toString();
      } else {
         this.audio.trackInfoTitle = this.item.getTitle();
         this.audio.trackInfoShoutcast = "";
      }

      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoLocation = this.item.getUri();
      // populateTrackInfo runs only after every field is set, so it sees this result's values.
      this.audio.populateTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.clearPendingItem();
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
