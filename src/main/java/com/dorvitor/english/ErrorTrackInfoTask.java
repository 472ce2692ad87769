/*
 * Fills Audio63488's track-info fields from the item alone (title and comment, the others blank),
 * closes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class ErrorTrackInfoTask implements Runnable {

    ErrorTrackInfoTask(Audio63488 audio63488, AudioItem audioitem) {
        super();
        activity = audio63488;
        item = audioitem;
    }

    @Override
  public final void run() {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        // Here trackInfoTask is cleared before the fields are set, while the listeners clear it
        // after.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // Zero makes ScrollToPositionTaskAlt6 scroll to the top rather than back to an earlier
        // position.
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2). DialogClickListener8 and DialogCancelListener10 clear it
        // again.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio63488 activity;
    final AudioItem item;
}
