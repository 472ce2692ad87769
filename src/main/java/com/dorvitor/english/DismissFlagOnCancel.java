package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Ensures the right flags are set when the track info dialog is 'cancelled'.
 *
 */
final class DismissFlagOnCancel implements DialogInterface.OnCancelListener {

   final Audio63503 activity;

   /**
    * Creates a new {@link DismissFlagOnCancel} instance.
    *
    * @param audioActivity The list activity instance.
    */
   DismissFlagOnCancel(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   /**
    * Cancelling the dialog, for example with back, does not call the click listener, so the flag
    * must also be cleared here.
    */
   @Override
   public void onCancel(final DialogInterface dialogInterface) {
      activity.showingTrackInfo = false;
   }
}
