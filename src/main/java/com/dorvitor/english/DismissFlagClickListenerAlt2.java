/*
 * A click, whichever button `which` names, clears the player's infoShown flag that the info
 * callbacks set before showing dialog 2.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListenerAlt2 implements DialogInterface.OnClickListener {

  final Audio63655 player;

  DismissFlagClickListenerAlt2(Audio63655 player) {
    this.player = player;

  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    player.infoShown = false;
  }

}
