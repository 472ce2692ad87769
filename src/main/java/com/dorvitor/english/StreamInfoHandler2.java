/*
 * Listener for Audio63622 that fills the track-info dialog from a live stream's station info, then
 * shows dialog 2. With real info, the song on air follows the item title after a blank line, and a
 * five-line station summary is built. With null or StreamInfo.empty(), only the item title shows
 * and the summary is empty. The scroll offset is reset and the lookup task and pending item are
 * cleared.
 */
package com.dorvitor.english;

final class StreamInfoHandler2
   implements StreamInfoListener2
{
final Audio63622 activity;
final AudioItem  item;

StreamInfoHandler2( final Audio63622 activity, final AudioItem item )
{
   this.activity  = activity;
   this.item      = item;
}

@Override
public final void onStreamInfo( final StreamInfo info )
{
   activity.removeDialog(3);
   activity.trackInfoLoadTask = null;

   // The comparison is by identity, since empty() returns one shared instance.
   if ((info != null) && (info != StreamInfo.empty()))
   {
      final String  NL  = System.getProperty("line.separator");
      final String  songTitle = info.getSongTitle();

      // An empty song title leaves just the item title, with no trailing blank lines.
      if (songTitle.length() > 0)
         activity.trackInfoTitle =
            (item.getTitle() + NL + NL + info.getSongTitle());
      else
         activity.trackInfoTitle =
            item.getTitle();

      final String  online =
         ((info.getStatus() != 0) ?
            activity.getString(R.string.metadata_status_online):
            activity.getString(R.string.metadata_status_offline));
      final StringBuilder  temp =
         new StringBuilder();
      final int   currentListeners  = info.getCurrentListeners();
      final int   uniqueListeners   = info.getUniqueListeners();
      final int   peakListeners     = info.getPeakListeners();
      final int   maxListeners      = info.getMaxListeners();
      final int   bitRate           = info.getBitrate();

      // The status line comes first, then current with unique listeners, peak, max and bitrate,
      // each from its formatted string resource.
      temp.append(online).append(NL).
           append(activity.getString(R.string.metadata_current_listeners,currentListeners,uniqueListeners)).
           append(NL).
           append(activity.getString(R.string.metadata_peak_listeners,peakListeners)).
           append(NL).
           append(activity.getString(R.string.metadata_max_listeners,maxListeners)).
           append(NL).
           append(activity.getString(R.string.metadata_bitrate,bitRate));

      activity.trackInfoShoutcast  = temp.toString();
   }
   else
   {
      activity.trackInfoTitle       = item.getTitle();
      activity.trackInfoShoutcast   = "";
   }

   activity.trackInfoArtist   = "";
   activity.trackInfoAlbum    = "";
   activity.trackInfoYear     = "";
   activity.trackInfoDescription = item.getComment();

   activity.trackInfoScrollY = 0;
   activity.showingTrackInfo = true;

   activity.pendingTrackInfoItem = null;
   activity.showDialog(2);
   Analytics.trackSecondaryEvent(
      "Audio",
      "Show Track Info",
      "7.html"
   );
}
}
