/*
 * Each run flips the player's blink view between visible and invisible, tracking which side it is
 * on in the shared blinkHidden flag.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable11 implements Runnable {

  final Audio63655 player;

  BlinkRunnable11(Audio63655 player) {
    this.player = player;
  }

  @Override
  public final void run() {

    // With no view, the flag is not flipped either.
    if (player.blinkView != null) {
      if (player.blinkHidden) {
        player.blinkView.setVisibility(View.VISIBLE);
      }
      else {
        player.blinkView.setVisibility(View.INVISIBLE);
      }
      player.blinkHidden = !player.blinkHidden;
    }
  }
}
