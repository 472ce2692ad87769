/*
 * Cancelling the dialog clears the screen's infoShown flag, which the track info callbacks set to
 * true before showing dialog 2.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListener2 implements DialogInterface.OnCancelListener {

  final AudioScreen player;

  DismissFlagCancelListener2(AudioScreen player) {
    this.player = player;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.infoShown = false;
  }

}
