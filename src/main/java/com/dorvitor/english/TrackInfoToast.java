/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the screen
 * as context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToast implements Runnable {

  final AudioScreen player;

  TrackInfoToast(AudioScreen player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
