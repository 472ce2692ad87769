/*
 * Fills the Audio63481 info fields from loaded metadata for one item, then opens dialog 2 after
 * removing loading dialog 3. It clears pendingItem first and infoLoader near the end, and logs a
 * "MediaMetadata" analytics event.
 */
package com.dorvitor.english;

final class TrackInfoCallbackAlt5
  implements MetadataCallback4
{
  final Audio63481 activity;
  final AudioItem item;

  TrackInfoCallbackAlt5(Audio63481 activity, AudioItem paramAudioItem)
  {
    this.activity = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.infoTitle = this.item.getTitle();
    // When the metadata is null, artist, album and year become empty strings, but the title and
    // comment still come from the item.
    if (paramTrackMetadata != null)
    {
      this.activity.infoArtist = paramTrackMetadata.getArtist();
      this.activity.infoAlbum = paramTrackMetadata.getAlbum();
      this.activity.infoYear = paramTrackMetadata.getYear();
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.getComment();
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.infoLoader = null;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
