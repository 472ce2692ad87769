/*
 * When the dialog is cancelled, stops any running track-info loader with interruption allowed,
 * forgets it and its item, and removes dialog 3; with no loader it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancel2 implements DialogInterface.OnCancelListener {
   final Audio63483 audio;

   CancelTaskOnCancel2(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.audio.trackInfoLoader != null) {
         this.audio.trackInfoLoader.cancel(true);
         this.audio.trackInfoLoader = null;
         this.audio.trackInfoItem = null;
         this.audio.removeDialog(3);
      }

   }
}
