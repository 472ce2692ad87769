/*
 * Shows track info without metadata. It closes dialog 3, clears the info task, resets scrolling
 * and sets the title and URI from the item with all other fields empty, then opens dialog 2 and
 * logs an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoFallbackAlt implements Runnable {

  final Audio63655 player;
  final AudioItem item;

  TrackInfoFallbackAlt(Audio63655 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.clearInfoTask();
    player.resetScrollOffset();
    player.trackTitle = item.getTitle();
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackComment = "";
    player.extraInfo = "";
    player.trackUrl = item.getUri();
    player.clearTrackInfoItem();
    player.infoShown = true;
    player.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

}
