/*
 * Metadata callback that fills track fields from the metadata and the track, then shows dialog 2.
 * It clears the pending request and the info task through static helpers on the activity. Null
 * metadata empties artist, album and year.
 */
package com.dorvitor.english;

final class TrackInfoLoadedCallbackB implements MetadataCallback4 {
  final Audio63455 activity;
  final AudioItem track;

  TrackInfoLoadedCallbackB(Audio63455 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    activity.removeDialog(3);
    Audio63455.clearPendingTrackInfo(activity);

    activity.trackTitle = track.getTitle();
    if (metadata != null) {
      activity.trackArtist = metadata.getArtist();
      activity.trackAlbum = metadata.getAlbum();
      activity.trackYear = metadata.getYear();
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackComment = track.getComment();
    // Refreshed after every field is set and before the dialog opens, so it shows this track's
    // values.
    Audio63455.refreshTrackInfoView(activity);
    activity.showingTrackInfo = true;

    Audio63455.clearInfoTask(activity);
    activity.showDialog(2);

    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
