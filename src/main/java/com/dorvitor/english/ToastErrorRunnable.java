/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the
 * activity as its context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
   final Audio63476 audio;

   ToastErrorRunnable(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // No info dialog is shown.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
