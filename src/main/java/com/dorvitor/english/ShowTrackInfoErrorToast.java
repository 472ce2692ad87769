/*
 * Dismisses the loading dialog 3 and shows a long Toast saying track info could not be fetched; it
 * must run on the UI thread.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ShowTrackInfoErrorToast
  implements Runnable
{
  final Audio63480 activity;

  ShowTrackInfoErrorToast(Audio63480 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
