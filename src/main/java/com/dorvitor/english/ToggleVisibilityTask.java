package com.dorvitor.english;

import android.view.View;

/**
 * Toggles the visibility of the activity's toggle view each time it runs.
 *
 */
final class ToggleVisibilityTask implements Runnable {

   final Audio63503 activity;

   /**
    * Creates a new {@link ToggleVisibilityTask} instance.
    *
    * @param audioActivity The activity.
    */
   ToggleVisibilityTask(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void run() {
      // The flag holds the state to apply on this run and is then inverted, so each repost flips
      // visibility. With no view, neither the view nor the flag changes.
      if (activity.toggleView != null) {
         if (activity.blinkHidden) {
            activity.toggleView.setVisibility(View.VISIBLE);
         } else {
            activity.toggleView.setVisibility(View.INVISIBLE);
         }

         activity.blinkHidden = !activity.blinkHidden;
      }
   }
}
