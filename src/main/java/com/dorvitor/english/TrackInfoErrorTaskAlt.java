/*
 * Runs when a track-info lookup for the Audio63481 activity fails. It removes dialog 3 and clears
 * pendingItem and infoLoader. It then shows dialog 2 with only the item's title and comment, and
 * logs an error event.
 */
package com.dorvitor.english;

final class TrackInfoErrorTaskAlt
  implements Runnable
{
  final Audio63481 activity;
  final AudioItem item;

  TrackInfoErrorTaskAlt(Audio63481 activity, AudioItem paramAudioItem)
  {
    this.activity = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    // Unlike the metadata callback, the task is cleared here before the fields are set.
    this.activity.infoLoader = null;
    this.activity.infoTitle = this.item.getTitle();
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.getComment();
    // The scroll offset is reset to 0 and showingTrackInfo raised before dialog 2 is requested.
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
