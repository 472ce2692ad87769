/*
 * Receives stream information for one item and turns it into the activity's info fields. It then
 * opens the info dialog. It first removes loading dialog 3 and clears pendingItem, then builds the
 * title and a multi-line stats text. Artist, album and year are blanked and the description is
 * taken from the item's comment. Finally it resets the scroll offset, raises showingTrackInfo,
 * clears infoLoader, shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class StreamInfoCallback8
  implements StreamInfoListener2
{
  final Audio63481 activity;
  final AudioItem item;

  StreamInfoCallback8(Audio63481 activity, AudioItem paramAudioItem)
  {
    this.activity = activity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    // Both null and the StreamInfo.empty() instance, compared by reference, give just the item
    // title and an empty stats text.
    if ((paramStreamInfo == null) || (paramStreamInfo == StreamInfo.empty()))
    {
      this.activity.infoTitle = this.item.getTitle();
      this.activity.infoShoutcast = "";
    }
    else
    {
      // The platform line separator joins all the lines; on Android it is "\n".
      String str = System.getProperty("line.separator");
      // A non-empty song title goes below the item title after one blank line, for example
      // "Title\n\nSong".
      if (paramStreamInfo.getSongTitle().length() > 0)
        this.activity.infoTitle = (this.item.getTitle() + str + str + paramStreamInfo.getSongTitle());
      else
        this.activity.infoTitle = this.item.getTitle();
      // A nonzero status is shown as online and 0 as offline, followed by lines for current and
      // unique listeners, peak, max and bitrate. For example, status 1, listeners 5 and 3, peak 9,
      // max 100 and bitrate 128 give five lines.
      StringBuilder localStringBuilder1 = new StringBuilder().append((paramStreamInfo.getStatus() != 0) ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)).append(str);
      Object[] arrayOfObject1 = new Object[2];
      arrayOfObject1[0] = Integer.valueOf(paramStreamInfo.getCurrentListeners());
      arrayOfObject1[1] = Integer.valueOf(paramStreamInfo.getUniqueListeners());
      StringBuilder localStringBuilder2 = localStringBuilder1.append(this.activity.getString(R.string.metadata_current_listeners, arrayOfObject1)).append(str);
      Object[] arrayOfObject2 = new Object[1];
      arrayOfObject2[0] = Integer.valueOf(paramStreamInfo.getPeakListeners());
      StringBuilder localStringBuilder3 = localStringBuilder2.append(this.activity.getString(R.string.metadata_peak_listeners, arrayOfObject2)).append(str);
      Object[] arrayOfObject3 = new Object[1];
      arrayOfObject3[0] = Integer.valueOf(paramStreamInfo.getMaxListeners());
      StringBuilder localStringBuilder4 = localStringBuilder3.append(this.activity.getString(R.string.metadata_max_listeners, arrayOfObject3)).append(str);
      Object[] arrayOfObject4 = new Object[1];
      arrayOfObject4[0] = Integer.valueOf(paramStreamInfo.getBitrate());
      // The bitrate line is appended last with no separator after it, so the text never ends with
      // a blank line.
      this.activity.infoShoutcast = localStringBuilder4.append(this.activity.getString(R.string.metadata_bitrate, arrayOfObject4)).toString();
    }
    // Stream results never carry artist, album or year, so these are always emptied here.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoDescription = this.item.getComment();
    // Resetting to 0 makes the dialog open scrolled to the top.
    this.activity.infoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.infoLoader = null;
    this.activity.showDialog(2);
    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
  }
}
