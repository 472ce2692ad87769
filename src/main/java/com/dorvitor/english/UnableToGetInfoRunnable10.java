package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable10 implements Runnable {
   final Audio63483 audio;

   UnableToGetInfoRunnable10(Audio63483 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      // No info dialog is shown on this path.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
