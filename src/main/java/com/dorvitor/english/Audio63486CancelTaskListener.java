package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63486CancelTaskListener implements DialogInterface.OnCancelListener {
   final Audio63486 activity;
   Audio63486CancelTaskListener(Audio63486 theActivity) { activity = theActivity; }
   
   @Override
   public void onCancel(DialogInterface dialog) {
       // With no info task running, cancelling does nothing, and dialog 3 stays as it is.
       if (activity.trackInfoTask != null) {
           activity.trackInfoTask.cancel(true);
           Audio63486.resetTrackInfo(activity);
           Audio63486.clearInfoTask(activity);
           activity.removeDialog(3);
       }
   }
}
