package com.dorvitor.english;

/**
 * Fallback when loading track info failed: it shows only the title and comment.
 */
final class ErrorTrackInfoRunnable
   implements Runnable
{
final Audio63622 activity;
final AudioItem  item;

ErrorTrackInfoRunnable( final Audio63622 activity, final AudioItem item )
{
   this.activity  = activity;
   this.item      = item;
}

public final void run()
{
   activity.removeDialog(3);
   Audio63622.clearTrackInfoTask(activity);
   // The scroll is reset before the refresh here, while the success handlers reset it after.
   Audio63622.resetTrackInfoScroll(activity);

   activity.trackInfoTitle     = item.getTitle();
   activity.trackInfoArtist     = "";
   activity.trackInfoAlbum      = "";
   activity.trackInfoYear       = "";
   activity.trackInfoShoutcast  = "";
   activity.trackInfoComment  = item.getComment();

   Audio63622.refreshTrackInfo(activity);
   activity.showingTrackInfo  = true;
   activity.showDialog(2);
   EventTracker.trackSecondaryEvent(
      "Audio",
      "Show Track Info",
      "Error (AssetFileDescriptor)"
   );
}
}
