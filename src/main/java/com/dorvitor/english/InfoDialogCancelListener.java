/*
 * Cancel listener that clears Audio63656's showingTrackInfo when the dialog is cancelled, such as
 * with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
   final Audio63656 activity;
   
   InfoDialogCancelListener(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
