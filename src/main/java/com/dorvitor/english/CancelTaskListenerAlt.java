/*
 * When the dialog is cancelled and an info task exists, this cancels the task, resets the scroll
 * offset, clears the task and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListenerAlt implements DialogInterface.OnCancelListener {

  final Audio63655 player;

  CancelTaskListenerAlt(Audio63655 player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no info task, the cancel has no effect here.
    if (player.infoTask != null) {
      player.infoTask.cancel(true);
      player.resetScrollOffset();
      player.clearInfoTask();
      player.removeDialog(3);
    }
  }

}
