/*
 * A click, whichever button `which` names, clears the screen's infoShown flag that the info
 * callbacks set before showing dialog 2.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListener2 implements DialogInterface.OnClickListener {

  final AudioScreen player;

  DismissFlagClickListener2(AudioScreen player) {
    this.player = player;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    player.infoShown = false;
  }

}
