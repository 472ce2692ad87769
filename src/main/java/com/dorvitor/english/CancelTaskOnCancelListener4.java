package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener4 implements DialogInterface.OnCancelListener {
   final Audio63672 audio;

   CancelTaskOnCancelListener4(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Acts only while an info task exists. cancel(true) may interrupt it, and then dialog 3 is
      // removed.
      if(this.audio.infoTask != null) {
         this.audio.infoTask.cancel(true);
         Audio63672.access$5100(this.audio);
         Audio63672.access$4400(this.audio);
         this.audio.removeDialog(3);
      }
   }
}
