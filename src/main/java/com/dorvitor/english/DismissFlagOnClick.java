package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Ensures the right flags are set when the track info dialog is closed.
 *
 */
final class DismissFlagOnClick implements DialogInterface.OnClickListener {

   final Audio63503 activity;

   /**
    * Creates a new {@link DismissFlagOnClick} instance.
    *
    * @param audioActivity The list activity instance.
    */
   DismissFlagOnClick(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   /**
    * Any button clears the flag, whatever its index. Cancelling is handled by DismissFlagOnCancel.
    */
   @Override
   public void onClick(final DialogInterface dialogInterface, final int i) {
      activity.showingTrackInfo = false;
   }
}
