package com.dorvitor.english;

/**
 * Fallback when metadata could not be read. Only the item's own title and comment are shown, and
 * every other field is emptied.
 */
final class TrackInfoErrorTaskAlt
  implements Runnable
{
  final AudioPlaybackActivityAlt activity;
  final AudioItem item;

  TrackInfoErrorTaskAlt(AudioPlaybackActivityAlt paramAudioPlaybackActivityAlt, AudioItem paramAudioItem)
  {
    this.activity = paramAudioPlaybackActivityAlt;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioPlaybackActivityAlt.access$4400(this.activity);
    // Unlike the metadata callback, access$5100 runs here before the fields are set.
    AudioPlaybackActivityAlt.access$5100(this.activity);
    this.activity.infoTitle = this.item.getTitle();
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoComment = this.item.getComment();
    AudioPlaybackActivityAlt.access$4800(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // The analytics label records which path opened the dialog.
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
