package com.dorvitor.english;

import android.view.View;

final class Audio63486BlinkRunnable implements Runnable {
   final Audio63486 activity;
   Audio63486BlinkRunnable(Audio63486 theActivity) { activity = theActivity; }

   @Override
   public void run() {
       if (activity.currentTimeText != null) {
           // Each run flips the time text between visible (0, View.VISIBLE) and invisible (4,
           // View.INVISIBLE). playlistLoaded serves as the phase flag.
           if (activity.pendingFlag) { activity.currentTimeText.setVisibility(View.VISIBLE);
           } else { activity.currentTimeText.setVisibility(View.INVISIBLE); }
           activity.pendingFlag = !activity.pendingFlag;
       }
   }
}
