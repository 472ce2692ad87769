/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 * showingTrackInfo and the pending fields are left unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable6 implements Runnable {
   final Audio63672 audio;

   UnableToGetInfoRunnable6(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // No info dialog follows this message.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
