/*
 * Turns stream info for one track into the activity's track-info fields and opens dialog 2. Both
 * branches first remove dialog 3 and clear pendingInfoItem. Both end by resetting scrollY, setting
 * showingTrackInfo, clearing pendingInfoTask and recording the same analytics event. They differ
 * only in the title and the status text.
 */
package com.dorvitor.english;

final class StreamMetadataListenerB implements StreamInfoListener2 {
  final Audio63639 activity;
  final AudioItem item;

  StreamMetadataListenerB(Audio63639 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo) {
    // Dialog 3 goes first, so it is gone before dialog 2 opens in either branch.
    activity.removeDialog(3);
    activity.pendingInfoItem = null;

    // A null argument and the object StreamInfo.empty() returns, compared by identity, both take
    // the plain path with an empty status block.
    if (paramStreamInfo == null || paramStreamInfo == StreamInfo.empty()) {
      // No SHOUTcast info: the basic fields are shown
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.getComment();
      // A zero offset opens the info at its top.
      activity.scrollY = 0;
      activity.showingTrackInfo = true;
      // Dropped once its result has been applied.
      activity.pendingInfoTask = null;
      activity.showDialog(2);
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    } else {
      // SHOUTcast info, with the stream's status
      String lineSeparator = System.getProperty("line.separator");

      // The title includes the current song
      if (paramStreamInfo.getSongTitle().length() > 0) {
        // Example: title "Track" and song "Song" give "Track", a blank line, then "Song".
        activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + paramStreamInfo.getSongTitle();
      } else {
        activity.trackInfoTitle = item.getTitle();
      }

      // Builds the SHOUTcast info
      StringBuilder shoutcastBuilder = new StringBuilder();
      // Any non-zero status is shown as online, zero as offline.
      shoutcastBuilder.append(paramStreamInfo.getStatus() != 0 ?
          activity.getString(R.string.metadata_status_online) :
          activity.getString(R.string.metadata_status_offline));
      shoutcastBuilder.append(lineSeparator);
      // The int counts are autoboxed into the format arguments; current and unique listeners share
      // one line.
      shoutcastBuilder.append(activity.getString(R.string.metadata_current_listeners,
          paramStreamInfo.getCurrentListeners(), paramStreamInfo.getUniqueListeners()));
      shoutcastBuilder.append(lineSeparator);
      shoutcastBuilder.append(activity.getString(R.string.metadata_peak_listeners,
          paramStreamInfo.getPeakListeners()));
      shoutcastBuilder.append(lineSeparator);
      shoutcastBuilder.append(activity.getString(R.string.metadata_max_listeners,
          paramStreamInfo.getMaxListeners()));
      shoutcastBuilder.append(lineSeparator);
      shoutcastBuilder.append(activity.getString(R.string.metadata_bitrate,
          paramStreamInfo.getBitrate()));

      // The block ends with the bitrate line and has no trailing separator.
      activity.trackInfoShoutcast = shoutcastBuilder.toString();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.getComment();
      activity.scrollY = 0;
      activity.showingTrackInfo = true;
      activity.pendingInfoTask = null;
      activity.showDialog(2);
      // Both branches log under "Audio" and "Show Track Info" with the same label.
      Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
  }
}
