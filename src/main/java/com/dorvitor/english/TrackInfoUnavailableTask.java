package com.dorvitor.english;

import android.widget.Toast;

/**
 * Informs the user we are unable to retrieve metadata.
 *
 */
final class TrackInfoUnavailableTask implements Runnable {

   final Audio63503 activity;

   /**
    * Creates a new {@link TrackInfoUnavailableTask} instance.
    *
    * @param audioActivity The list activity instance.
    */
   TrackInfoUnavailableTask(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   /**
    * Only closes the loading dialog and shows a long toast. The track info fields and
    * showingTrackInfo stay as they were.
    */
   @Override
   public void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
