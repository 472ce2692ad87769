package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadOnCancel implements DialogInterface.OnCancelListener {
  final Audio63454 activity;

  CancelLoadOnCancel(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Does nothing without a running task; cancel(true) may interrupt it mid-work, then pending
    // state clears.
    if (activity.trackInfoTask != null) {
      activity.trackInfoTask.cancel(true);
      Audio63454.stopTrackInfoTask(activity);
      Audio63454.clearPendingTrackInfo(activity);
      activity.removeDialog(3);
    }
  }
}
