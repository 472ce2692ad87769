/*
 * Dialog cancel listener that stops a running track info task, forgets the pending item and
 * removes dialog 3; with no task set it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadOnCancel implements DialogInterface.OnCancelListener {
  final Audio63454 activity;

  CancelLoadOnCancel(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (activity.trackInfoTask != null) {
      activity.trackInfoTask.cancel(true);
      activity.trackInfoTask = null;
      activity.pendingItem = null;
      activity.removeDialog(3);
    }
  }
}
