/*
 * Clears showingTrackInfo on any dialog button press; which is ignored, so every button has the
 * same effect.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissClickListener2 implements DialogInterface.OnClickListener {
   final Audio63672 audio;

   DismissClickListener2(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.audio.showingTrackInfo = false;
   }
}
