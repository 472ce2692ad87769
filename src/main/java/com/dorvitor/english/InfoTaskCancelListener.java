/*
 * When the dialog is cancelled during a pending lookup, it cancels trackInfoTask with interruption
 * allowed, clears the task and pendingInfoItem, and removes dialog 3. With no task set it does
 * nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoTaskCancelListener implements DialogInterface.OnCancelListener {
   final Audio63656 activity;

   InfoTaskCancelListener(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (this.activity.trackInfoTask != null) {
         this.activity.trackInfoTask.cancel(true);
         this.activity.trackInfoTask = null;
         this.activity.pendingInfoItem = null;
         this.activity.removeDialog(3);
      }

   }
}
