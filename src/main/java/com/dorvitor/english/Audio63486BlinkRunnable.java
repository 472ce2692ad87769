package com.dorvitor.english;

import android.view.View;

final class Audio63486BlinkRunnable implements Runnable {
   final Audio63486 activity;
   Audio63486BlinkRunnable(Audio63486 theActivity) { activity = theActivity; }

   @Override
   public void run() {
       if (activity.currentTimeText != null) {
           // Each run flips the time text between View.VISIBLE and View.INVISIBLE. blinkHidden
           // serves as the phase flag.
           if (activity.blinkHidden) { activity.currentTimeText.setVisibility(View.VISIBLE);
           } else { activity.currentTimeText.setVisibility(View.INVISIBLE); }
           activity.blinkHidden = !activity.blinkHidden;
       }
   }
}
