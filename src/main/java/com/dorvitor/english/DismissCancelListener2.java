/*
 * Clears the owner's showingTrackInfo flag whenever the dialog this listener is attached to is
 * cancelled.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissCancelListener2 implements DialogInterface.OnCancelListener {
   final Audio63672 audio;

   DismissCancelListener2(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.audio.showingTrackInfo = false;
   }
}
