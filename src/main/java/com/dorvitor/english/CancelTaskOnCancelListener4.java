/*
 * When the dialog is cancelled, stops the owner's running track-info task and clears the pending
 * item and dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener4 implements DialogInterface.OnCancelListener {
   final Audio63672 audio;

   CancelTaskOnCancelListener4(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // A cancel with no task running leaves pendingItem and dialog 3 untouched.
      if(this.audio.infoTask != null) {
         this.audio.infoTask.cancel(true);
         this.audio.infoTask = null;
         this.audio.pendingItem = null;
         this.audio.removeDialog(3);
      }
   }
}
