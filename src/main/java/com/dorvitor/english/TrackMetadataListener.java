/*
 * Applies loaded metadata for one track. It closes dialog 3, fills the title, artist, album, year
 * and comment into the activity's track-info fields, then opens dialog 2 and records an analytics
 * event.
 */
package com.dorvitor.english;

final class TrackMetadataListener
  implements MetadataCallback4
{
  final Audio63638 activity;
  final AudioItem item;

  TrackMetadataListener(Audio63638 paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    // A null result still opens the dialog, with artist, album and year blank.
    if (paramTrackMetadata != null)
    {
      this.activity.trackInfoArtist = paramTrackMetadata.getArtist();
      this.activity.trackInfoAlbum = paramTrackMetadata.getAlbum();
      this.activity.trackInfoYear = paramTrackMetadata.getYear();
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Metadata results carry no stream status, so that block is emptied.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getComment();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The loader reference is dropped once its result has been applied.
    this.activity.trackInfoLoader = null;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
