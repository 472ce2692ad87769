package com.dorvitor.english;

import android.view.View;

final class Audio63487BlinkRunnable implements Runnable {
   final Audio63487 activity;
   Audio63487BlinkRunnable(Audio63487 theActivity) { activity = theActivity; }

   @Override
   public void run() {
       if (activity.currentTimeView != null) {
           // Each run flips the time view between visible (0, View.VISIBLE) and invisible (4,
           // View.INVISIBLE), with listDirty as the phase.
           if (activity.refreshList) { activity.currentTimeView.setVisibility(View.VISIBLE); } 
           else { activity.currentTimeView.setVisibility(View.INVISIBLE); }
           activity.refreshList = !activity.refreshList;
       }
   }
}
