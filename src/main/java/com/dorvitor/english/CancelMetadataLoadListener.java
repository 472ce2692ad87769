package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Triggered if the metadata loading dialog is dismissed.
 *
 */
final class CancelMetadataLoadListener implements DialogInterface.OnCancelListener {

   final Audio63503 activity;

   /**
    * Creates a new {@link CancelMetadataLoadListener} instance.
    *
    * @param audioActivity The list activity instance.
    */
   CancelMetadataLoadListener(final Audio63503 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void onCancel(final DialogInterface dialogInterface) {
      // Nothing happens without a pending task. With one, the task is cancelled, and then the
      // task and the pending item are let go and the loading dialog is removed.
      if (activity.trackInfoTask != null) {
         activity.trackInfoTask.cancel(true);

         activity.clearTrackInfoTask();
         activity.clearPendingItem();
         activity.removeDialog(3);
      }
   }
}
