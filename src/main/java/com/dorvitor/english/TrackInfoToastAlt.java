/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * as context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastAlt implements Runnable {

  final Audio63655 player;

  TrackInfoToastAlt(Audio63655 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
