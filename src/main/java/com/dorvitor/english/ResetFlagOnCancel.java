/*
 * Clears the screen's showingTrackInfo flag when the dialog it listens to is cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
   final Audio63483 audio;

   ResetFlagOnCancel(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onCancel(DialogInterface dialog) {
      this.audio.showingTrackInfo = false;
   }
}
