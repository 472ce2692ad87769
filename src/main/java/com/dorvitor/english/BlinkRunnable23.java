package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows the time view if blinkHidden was true and hides it otherwise. INVISIBLE keeps
 * its layout space. The flag then flips.
 */
final class BlinkRunnable23 implements Runnable {
   final Audio63476 audio;

   BlinkRunnable23(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      boolean toggled = false;
      if(this.audio.currentTimeView != null) {
         if(this.audio.blinkHidden) {
            this.audio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.audio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         Audio63476 target = this.audio;
         if(!this.audio.blinkHidden) {
            toggled = true;
         }

         target.blinkHidden = toggled;
      }

   }
}
