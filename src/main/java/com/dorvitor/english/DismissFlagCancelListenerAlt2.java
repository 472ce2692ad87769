/*
 * Cancelling the dialog clears the player's infoShown flag, which the track info callbacks set to
 * true before showing dialog 2.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListenerAlt2 implements DialogInterface.OnCancelListener {

  final Audio63655 player;

  DismissFlagCancelListenerAlt2(Audio63655 player) {
    this.player = player;

  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.infoShown = false;
  }

}
