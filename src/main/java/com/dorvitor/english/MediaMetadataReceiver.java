package com.dorvitor.english;

/**
 * Metadata callback. It fills the track info from file tags and shows dialog 2.
 */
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
   Audio63622.clearTrackInfoTask(activity);

   activity.trackInfoTitle = item.getTitle();

   // Null metadata leaves artist, album and year blank but still shows the dialog.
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

   // File metadata has no stream block.
   activity.trackInfoShoutcast  = "";
   activity.trackInfoComment    = item.getComment();

   Audio63622.refreshTrackInfo(activity);
   activity.showingTrackInfo = true;

   Audio63622.resetTrackInfoScroll(activity);
   activity.showDialog(2);
   EventTracker.trackSecondaryEvent(
      "Audio",
      "Show Track Info",
      "MediaMetadata"
   );
}
}
