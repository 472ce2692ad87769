package com.dorvitor.english;

import android.view.View;

final class StreamBlinkRunnable implements Runnable {
   final Audio63484 audio;

   StreamBlinkRunnable(Audio63484 audio) {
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

         Audio63484 audio63484 = this.audio;
         if(this.audio.blinkHidden) {
            nextState = false;
         }

         audio63484.blinkHidden = nextState;
      }

   }
}
