/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast. trackInfoTask
 * and trackInfoItem are left unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable {

    UnableToGetInfoToast(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio63488 activity;
}
