package com.dorvitor.english;

import android.view.View;

final class Audio63487BlinkRunnable implements Runnable {
   final Audio63487 activity;
   Audio63487BlinkRunnable(Audio63487 theActivity) { activity = theActivity; }

   @Override
   public void run() {
       if (activity.currentTimeView != null) {
           // Each run flips the time view between View.VISIBLE and View.INVISIBLE, with blinkHidden
           // as the phase.
           if (activity.blinkHidden) { activity.currentTimeView.setVisibility(View.VISIBLE); } 
           else { activity.currentTimeView.setVisibility(View.INVISIBLE); }
           activity.blinkHidden = !activity.blinkHidden;
       }
   }
}
