/*
 * Callback for a track's stream info. It closes dialog 3, clears the pending request, fills the
 * activity's track fields, refreshes the info view and opens dialog 2, then logs the event. A null
 * or empty StreamInfo falls back to the track's own title with no stream text.
 */
package com.dorvitor.english;

final class StreamInfoLoadedCallback2 implements StreamInfoListener2 {
  final Audio63455 activity;
  final AudioItem track;

  StreamInfoLoadedCallback2(Audio63455 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    activity.removeDialog(3);
    Audio63455.clearPendingTrackInfo(activity);
    // Compared by identity with StreamInfo.empty(), so only that exact instance counts as empty.
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      final String newLine = System.getProperty("line.separator");

      // A non-empty song title is added after a blank line, e.g. track A playing song B gives A, a
      // blank line, then B.
      if (streamInfo.getSongTitle().length() > 0) {
        activity.trackTitle = track.getTitle() + newLine + newLine + streamInfo.getSongTitle();
      }
      else {
        activity.trackTitle = track.getTitle();
      }

      final int stringId;
      // Any non-zero status is shown as online.
      if (streamInfo.getStatus() != 0) {
        stringId = R.string.metadata_status_online;
      }
      else {
        stringId = R.string.metadata_status_offline;
      }
      // Five lines: status, current and unique listeners, peak, maximum and bitrate, joined with
      // the platform line separator.
      activity.trackShoutcast = activity.getString(stringId) + newLine
          + activity.getString(R.string.metadata_current_listeners, streamInfo
          .getCurrentListeners(), streamInfo.getUniqueListeners()) + newLine
          + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())
          + newLine
          + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())
          + newLine
          + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
    }
    else {
      activity.trackTitle = track.getTitle();
      activity.trackShoutcast = "";
    }
    // Artist, album and year are cleared so values from an earlier track do not remain.
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = track.getComment();
    Audio63455.refreshTrackInfoView(activity);
    activity.showingTrackInfo = true;

    Audio63455.clearInfoTask(activity);
    activity.showDialog(2);

    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
  }
}
