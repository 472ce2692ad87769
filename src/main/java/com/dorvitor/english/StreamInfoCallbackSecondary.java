/*
 * Turns the stream info fetched for one item into an Audio63673 screen's track-info fields, then
 * shows dialog 2 and records an analytics event. With info present, the song title is added under
 * the item title and a multi-line summary of status, listeners and bitrate goes into
 * trackInfoShoutcast. Otherwise the title is the item title alone and the summary is empty.
 * Pending-request state is cleared through the owner's helper methods rather than by setting
 * fields directly.
 */
package com.dorvitor.english;

final class StreamInfoCallbackSecondary implements StreamInfoListener2 {
   final Audio63673 audio;
   final AudioItem item;

   StreamInfoCallbackSecondary(Audio63673 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfoTask();
      // Both null and the shared StreamInfo.empty() instance count as no info, and the empty check
      // compares by reference.
      if(info != null && info != StreamInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(info.getSongTitle().length() > 0) {
            // Example: item title A and song B give A, two separators, then B, so a blank line
            // sits between them.
            this.audio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
         } else {
            this.audio.trackInfoTitle = this.item.getTitle();
         }

         // Any nonzero status counts as online.
         String status = info.getStatus() != 0
               ? this.audio.getString(R.string.metadata_status_online)
               : this.audio.getString(R.string.metadata_status_offline);

         // The summary lines are joined with the platform line separator and have no trailing
         // separator. In order they are status, current and unique listeners, peak, max and
         // bitrate, which makes five lines.
         StringBuilder builder = (new StringBuilder()).append(status).append(lineSeparator);
         int currentListeners = info.getCurrentListeners();
         int uniqueListeners = info.getUniqueListeners();
         // This resource string takes two arguments, current listeners first and unique listeners
         // second.
         String currentText = this.audio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners)});
         StringBuilder withCurrent = builder.append(currentText).append(lineSeparator);
         int peakListeners = info.getPeakListeners();
         String peakText = this.audio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(peakListeners)});
         StringBuilder withPeak = withCurrent.append(peakText).append(lineSeparator);
         int maxListeners = info.getMaxListeners();
         String maxText = this.audio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(maxListeners)});
         StringBuilder withMax = withPeak.append(maxText).append(lineSeparator);
         int bitrate = info.getBitrate();
         String bitrateText = this.audio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(bitrate)});
         String shoutcastText = withMax.append(bitrateText).toString();
         this.audio.trackInfoShoutcast = shoutcastText;
      } else {
         this.audio.trackInfoTitle = this.item.getTitle();
         this.audio.trackInfoShoutcast = "";
      }

      // Artist, album and year are emptied on both branches.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      // The source field gets the item's URI.
      this.audio.trackInfoSource = this.item.getUri();
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.clearTrackInfoItem();
      this.audio.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
   }
}
