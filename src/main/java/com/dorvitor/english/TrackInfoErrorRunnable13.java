/*
 * Error path for loading track info. It closes dialog 3, drops the pending item and task, and
 * shows dialog 2 with only the track's title and comment, then logs the error event.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable13 implements Runnable {
  final Audio63454 activity;
  final AudioItem track;

  TrackInfoErrorRunnable13(Audio63454 activity, AudioItem track) {
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingItem = null;
    activity.trackInfoTask = null;
    activity.trackTitle = track.getTitle();
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = track.getComment();
    // Zeroing scrollY makes the info view open at the top.
    activity.scrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);

    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
