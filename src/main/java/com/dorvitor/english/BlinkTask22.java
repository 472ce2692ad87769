package com.dorvitor.english;

import android.view.View;

final class BlinkTask22 implements Runnable {
   final Audio63657 activity;


   BlinkTask22(Audio63657 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Each run flips blinkHidden. The view shows when the flag was true and hides, keeping
      // its space, when false.
      boolean toggled = false;
      if(this.activity.currentTimeView != null) {
         if(this.activity.blinkHidden) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         if(!this.activity.blinkHidden) {
            toggled = true;
         }

         this.activity.blinkHidden = toggled;
      }

   }
}
