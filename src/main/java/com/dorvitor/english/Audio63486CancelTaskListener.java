package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, stops the running track-info task with interruption, forgets the
 * task and its pending item, and removes dialog 3.
 */
final class Audio63486CancelTaskListener implements DialogInterface.OnCancelListener {
   final Audio63486 activity;
   Audio63486CancelTaskListener(Audio63486 theActivity) { activity = theActivity; }
   
   @Override
   public void onCancel(DialogInterface dialog) {
       // With no task running, nothing happens, and dialog 3 is not removed either.
       if (activity.trackInfoTask != null) {
           activity.trackInfoTask.cancel(true);
           activity.trackInfoTask = null;
           activity.pendingTrackItem = null;
           activity.removeDialog(3);
       }
   }
}
