/*
 * Runs the failure path for a track-info lookup. It removes loading dialog 3 and clears the
 * pending item and task. Then it fills only the title and description from the item, leaves the
 * other fields blank, shows dialog 2 and logs an error analytics event.
 */
package com.dorvitor.english;

final class TrackInfoErrorTask6
  implements Runnable
{
  final Audio63480 activity;
  final AudioItem item;

  TrackInfoErrorTask6(Audio63480 activity, AudioItem paramAudioItem)
  {
    this.activity = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackInfoItem = null;
    // Unlike the metadata callback, the task is cleared here before the fields are set.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getComment();
    // The scroll offset is reset and the flag raised before showDialog, so the dialog opens at the
    // top and is marked as showing.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
