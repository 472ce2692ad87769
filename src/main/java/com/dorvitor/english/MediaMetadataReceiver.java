/*
 * Receives the loaded metadata for one item and fills the activity's track-info fields from it,
 * then shows dialog 2 and logs an analytics event. Dialog 3 is removed and the task reference is
 * cleared first, so the load is treated as finished whatever arrived.
 */
package com.dorvitor.english;

final class MediaMetadataReceiver
   implements MetadataCallback4
{
final Audio63622 activity;
final AudioItem  item;

MediaMetadataReceiver( final Audio63622 activity, final AudioItem item )
{
   this.activity  = activity;
   this.item      = item;
}

@Override
public final void onMetadataLoaded( final TrackMetadata metadata )
{
   activity.removeDialog(3);
   activity.trackInfoLoadTask = null;

   activity.trackInfoTitle = item.getTitle();

   // Null metadata still opens the dialog, with an empty artist, album and year.
   if (metadata != null)
   {
      activity.trackInfoArtist   = metadata.getArtist();
      activity.trackInfoAlbum    = metadata.getAlbum();
      activity.trackInfoYear     = metadata.getYear();
   }
   else
   {
      activity.trackInfoArtist   = "";
      activity.trackInfoAlbum    = "";
      activity.trackInfoYear     = "";
   }

   // File metadata has no stream details, so that field is always blank here.
   activity.trackInfoShoutcast  = "";
   activity.trackInfoDescription    = item.getComment();

   activity.trackInfoScrollY = 0;
   activity.showingTrackInfo = true;

   // The pending item is cleared only once all the fields are set.
   activity.pendingTrackInfoItem = null;
   activity.showDialog(2);
   Analytics.trackSecondaryEvent(
      "Audio",
      "Show Track Info",
      "MediaMetadata"
   );
}
}
