package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears infoShown when the dialog is cancelled rather than confirmed.
 */
final class DismissFlagCancelListenerAlt2 implements DialogInterface.OnCancelListener {

  final AudioScreenAlt player;

  DismissFlagCancelListenerAlt2(AudioScreenAlt player) {
    this.player = player;

  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.infoShown = false;
  }

}
