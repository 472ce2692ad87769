/*
 * Turns a stream info result into the player's track info. It closes dialog 3, clears the info
 * task, builds the title and a multi-line status text, empties artist, album and comment, then
 * marks the info as shown and opens dialog 2.
 */
package com.dorvitor.english;

final class ShoutcastInfoCallback implements StreamInfoListener2 {

  final Audio63655 player;
  final AudioItem item;

  ShoutcastInfoCallback(Audio63655 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    player.removeDialog(3);
    player.clearInfoTask();
    // Both null and the instance returned by StreamInfo.empty() take the plain path, which uses
    // only the item title.
    if (info != null && info != StreamInfo.empty()) {
      final String newline = System.getProperty("line.separator");
      // Update the metadata
      if (info.getSongTitle().length() > 0) {
        // For example, the result is the item title, then two line separators, then the song
        // title, so a blank line sits between them.
        player.trackTitle = item.getTitle() + newline + newline + info.getSongTitle();
      }
      else {
        player.trackTitle = item.getTitle();
      }
      // A status of 0 reads as offline and any other value as online; each following line fills a
      // string resource with the listener counts or the bitrate.
      player.extraInfo =
          (info.getStatus() != 0 ? player.getString(R.string.metadata_status_online) :
              player.getString(R.string.metadata_status_offline)) + newline
              + player.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                  info.getUniqueListeners()) + newline
              + player.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline
              + player.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline
              + player.getString(R.string.metadata_bitrate, info.getBitrate());
    }
    else {
      player.trackTitle = item.getTitle();
      player.extraInfo = "";
    }
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackComment = "";
    player.trackUrl = item.getUri();
    player.clearTrackInfoItem();
    player.infoShown = true;
    player.resetScrollOffset();
    player.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
  }

}
