package com.dorvitor.english;

import android.view.View;

/**
 * Toggles the visibility of the activity's time view each time it runs.
 *
 */
final class AltToggleVisibilityTask implements Runnable {

   final Audio63504 activity;

   /**
    * Creates a new {@link AltToggleVisibilityTask} instance.
    *
    * @param audioActivity The activity.
    */
   AltToggleVisibilityTask(final Audio63504 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void run() {
      // blinkHidden holds the visibility to apply on this run and is then inverted, so repeated
      // posts make the time view blink. With no view, nothing changes.
      if (activity.currentTimeView != null) {
         if (activity.blinkHidden) {
            activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         activity.blinkHidden = !activity.blinkHidden;
      }
   }
}
