package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable28 implements Runnable {
   final Audio63483 audio;

   BlinkRunnable28(Audio63483 audio) {
      this.audio = audio;
   }

   /**
    * Toggles currentTimeView between VISIBLE and INVISIBLE and flips blinkHidden, so
    * repeated runs blink it. Does nothing while the view is null.
    */
   public final void run() {
      boolean nextState = true;
      if(this.audio.currentTimeView != null) {
         if(this.audio.blinkHidden) {
            this.audio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.audio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         Audio63483 audio63483 = this.audio;
         if(this.audio.blinkHidden) {
            nextState = false;
         }

         audio63483.blinkHidden = nextState;
      }
   }
}
