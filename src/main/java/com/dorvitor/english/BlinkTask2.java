package com.dorvitor.english;

import android.view.View;

final class BlinkTask2 implements Runnable {
   final Audio63656 activity;
   
   BlinkTask2(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run flips blinkHidden. The view shows while the flag was true and hides, keeping
      // its space, while it was false.
      boolean toggled = false;
      if (this.activity.currentTimeView != null) {
         if (this.activity.blinkHidden) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         if (!this.activity.blinkHidden) {
            toggled = true;
         }

         this.activity.blinkHidden = toggled;
      }

   }
}
