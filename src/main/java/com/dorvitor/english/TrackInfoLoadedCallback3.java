/*
 * Metadata callback that fills the activity's track fields from the loaded metadata and the track,
 * then opens dialog 2 and logs the event.
 */
package com.dorvitor.english;

final class TrackInfoLoadedCallback3 implements MetadataCallback4 {
  final Audio63454 activity;
  final AudioItem track;

  TrackInfoLoadedCallback3(Audio63454 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    activity.removeDialog(3);
    activity.pendingItem = null;

    activity.trackTitle = track.getTitle();
    // Null metadata clears artist, album and year instead of keeping values from an earlier track.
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
    activity.trackDescription = track.getComment();
    // scrollY is reset so the info view opens at the top for this track.
    activity.scrollY = 0;
    activity.showingTrackInfo = true;

    activity.trackInfoTask = null;
    activity.showDialog(2);

    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
