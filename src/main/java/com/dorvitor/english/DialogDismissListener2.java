/*
 * Clears the activity's showingTrackInfo flag on any button click; the dialog and the button index
 * are ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogDismissListener2 implements DialogInterface.OnClickListener {
   final Audio63476 audio;

   DialogDismissListener2(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.audio.showingTrackInfo = false;
   }
}
