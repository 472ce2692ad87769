package com.dorvitor.english;

import android.view.View;

/**
 * Each run shows the time view if blinkHidden was true and hides it otherwise. INVISIBLE keeps its
 * layout space. The flag then flips.
 */
final class BlinkRunnable24 implements Runnable {
   final Audio63477 audio;

   BlinkRunnable24(Audio63477 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      boolean toggled = false;
      if(this.audio.timeCurrentView != null) {
         if(this.audio.blinkHidden) {
            this.audio.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         Audio63477 target = this.audio;
         if(!this.audio.blinkHidden) {
            toggled = true;
         }

         target.blinkHidden = toggled;
      }

   }
}
