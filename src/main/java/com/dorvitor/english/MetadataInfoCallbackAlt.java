/*
 * Takes loaded metadata for one item and fills the player's track fields from it, putting the year
 * in trackComment, or uses empty strings when the metadata is null. It then swaps dialog 3 for
 * dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class MetadataInfoCallbackAlt implements MetadataCallback4 {

  final Audio63655 player;
  final AudioItem item;

  MetadataInfoCallbackAlt(Audio63655 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    player.removeDialog(3);
    player.clearInfoTask();
    player.trackTitle = item.getTitle();
    if (metadata != null) {
      player.trackArtist = metadata.getArtist();
      player.trackAlbum = metadata.getAlbum();
      player.trackComment = metadata.getYear();
    }
    else {
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackComment = "";
    }
    // Both info callbacks write this shared field, so clearing it keeps earlier stream status text
    // from showing with file metadata.
    player.extraInfo = "";
    player.trackUrl = item.getUri();
    player.clearTrackInfoItem();
    player.infoShown = true;
    player.resetScrollOffset();
    player.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }

}
