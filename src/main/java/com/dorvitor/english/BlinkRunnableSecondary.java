/*
 * Each run toggles the visibility of an Audio63673 screen's current-time label, using the owner's
 * blinkHidden flag as the state shared between runs, so posting it repeatedly makes the label
 * blink.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableSecondary implements Runnable {
   final Audio63673 audio;

   BlinkRunnableSecondary(Audio63673 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // While currentTimeView is null nothing changes, not even blinkHidden.
      if(this.audio.currentTimeView != null) {
         // Each run flips blinkHidden, so repeated runs alternate the time label between VISIBLE
         // and INVISIBLE.
         if(this.audio.blinkHidden) {
            this.audio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.audio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         boolean toggled;
         // toggled is just the negation of blinkHidden.
         if(!this.audio.blinkHidden) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.audio.blinkHidden = toggled;
      }
   }
}
