/*
 * Runnable for a failed track info lookup. It removes dialog 3 and shows a long toast, leaving the
 * trackInfo fields and showingTrackInfo untouched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorToast3 implements Runnable {
   final Audio63656 activity;
   
   TrackInfoErrorToast3(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
