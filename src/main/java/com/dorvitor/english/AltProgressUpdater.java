package com.dorvitor.english;

/**
 * Reads the playback position from the {@link
 * com.dorvitor.english.AudioService} and updates the UI accordingly.
 *
 */
final class AltProgressUpdater implements Runnable {

   final Audio63504 activity;

   /**
    * Creates a new {@link AltProgressUpdater} instance.
    *
    * @param audioActivity The list activity instance.
    */
   AltProgressUpdater(final Audio63504 audioActivity) {
      activity = audioActivity;
   }

   /**
    * Update the UI with current playback position.
    */
   @Override
   public void run() {
      if (activity.audioService != null) {
         if (activity.seekBar != null) {
            final int position = activity.audioService.getPosition();
            // -1 means no position. The bar still receives -1, which ProgressBar clamps to 0, and
            // the label reads 0:00.
            if (position != -1) {
               activity.seekBar.setProgress(position);
               activity.setCurrentTime(TimeFormatter.format(position));
            } else {
               // no current position
               activity.seekBar.setProgress(position);
               activity.setCurrentTime("0:00");
            }

            // The task reposts itself only while playing, so the loop ends on pause or stop.
            // Resuming needs progressUpdater posted again.
            if (activity.audioService.isPlaying()) {
               // update time after a delay - this will repeat until media stops
               activity.seekBar.postDelayed(activity.progressUpdater, 1000);
            }
         } else {
            Audio63504.isFirstLaunch();
         }
      }
   }
}
