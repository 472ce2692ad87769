/*
 * Shows track info built only from the item when loading its details fails: dialog 3 is removed,
 * the load state is cleared, the title and comment are filled while the artist, album, year and
 * stream fields are blanked, and then dialog 2 is shown and an analytics event is logged.
 */
package com.dorvitor.english;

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
   activity.trackInfoLoadTask = null;
   activity.pendingTrackInfoItem = null;

   activity.trackInfoTitle     = item.getTitle();
   activity.trackInfoArtist     = "";
   activity.trackInfoAlbum      = "";
   activity.trackInfoYear       = "";
   activity.trackInfoShoutcast  = "";
   activity.trackInfoDescription  = item.getComment();

   // The scroll offset is reset so the info dialog opens at the top.
   activity.trackInfoScrollY = 0;
   activity.showingTrackInfo  = true;
   activity.showDialog(2);
   Analytics.trackSecondaryEvent(
      "Audio",
      "Show Track Info",
      "Error (AssetFileDescriptor)"
   );
}
}
