/*
 * Click listener that clears showingTrackInfo for any button, since which is never checked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {
   final Audio63656 activity;
   
   InfoDialogClickListener(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
