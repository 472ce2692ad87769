/*
 * Clears the screen's showingTrackInfo flag when any dialog button is clicked, whichever button it
 * is.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
   final Audio63483 audio;

   ResetFlagOnClick(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.audio.showingTrackInfo = false;
   }
}
