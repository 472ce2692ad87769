/*
 * Failure runnable that closes dialog 3 and shows a long toast saying track info could not be
 * read.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable7 implements Runnable {
  final Audio63454 activity;

  UnableToGetInfoRunnable7(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
