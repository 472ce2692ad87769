/*
 * When the dialog is cancelled, stops a running info task with interruption allowed, clears it and
 * the pending item, and removes dialog 3; with no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskDialogListener2 implements DialogInterface.OnCancelListener {
   final Audio63476 audio;

   CancelTaskDialogListener2(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.audio.infoTask != null) {
         this.audio.infoTask.cancel(true);
         this.audio.infoTask = null;
         this.audio.pendingTrackInfo = null;
         this.audio.removeDialog(3);
      }

   }
}
