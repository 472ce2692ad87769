package com.dorvitor.english;

/**
 * Fallback when metadata could not be read. Only the item's own title and comment are shown, and
 * every other field is emptied.
 */
final class TrackInfoErrorTask6
  implements Runnable
{
  final AudioPlaybackActivity activity;
  final AudioItem item;

  TrackInfoErrorTask6(AudioPlaybackActivity paramAudioPlaybackActivity, AudioItem paramAudioItem)
  {
    this.activity = paramAudioPlaybackActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioPlaybackActivity.access$4400(this.activity);
    // Unlike the metadata callback, access$5100 runs here before the fields are set.
    AudioPlaybackActivity.access$5100(this.activity);
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoComment = this.item.getComment();
    AudioPlaybackActivity.access$4800(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // The analytics label records which path opened the dialog.
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
