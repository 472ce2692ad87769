/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled; nothing else is
 * changed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener8 implements DialogInterface.OnCancelListener {
   final Audio63476 audio;

   DialogCancelListener8(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.audio.showingTrackInfo = false;
   }
}
