package com.dorvitor.english;

final class BlinkRunnable16 implements Runnable {
   final Audio63672 audio;

   BlinkRunnable16(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      if(this.audio.currentTimeView != null) {
         // Each run flips paused, so repeated runs alternate the time label between VISIBLE (0)
         // and INVISIBLE (4).
         if(this.audio.cacheServiceStarting) {
            this.audio.currentTimeView.setVisibility(0);
         } else {
            this.audio.currentTimeView.setVisibility(4);
         }

         boolean toggled;
         if(!this.audio.cacheServiceStarting) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.audio.cacheServiceStarting = toggled;
      }
   }
}
