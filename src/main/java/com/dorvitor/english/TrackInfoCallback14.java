/*
 * Turns loaded track metadata into the activity's trackInfo fields and opens the info dialog. It
 * removes loading dialog 3 and clears the pending item. Then it sets the title, artist, album and
 * year, empties the stream text and takes the description from the item's comment. Last it resets
 * the scroll, raises showingTrackInfo, clears trackInfoTask and shows dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoCallback14
  implements MetadataCallback4
{
  final Audio63480 activity;
  final AudioItem item;

  TrackInfoCallback14(Audio63480 activity, AudioItem paramAudioItem)
  {
    this.activity = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    // Null metadata still opens the dialog, with empty artist, album and year strings, so a failed
    // lookup shows at least the title.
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
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getComment();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // trackInfoTask is cleared only just before showDialog, after every field is filled.
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
