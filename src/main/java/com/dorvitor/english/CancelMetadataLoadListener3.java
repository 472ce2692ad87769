/*
 * When the loading dialog is cancelled, a running track-info task is cancelled with interruption
 * allowed, the task and pending item are cleared, and dialog 3 is removed. If no task is set, the
 * cancel does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataLoadListener3
  implements DialogInterface.OnCancelListener
{
  final Audio63480 activity;

  CancelMetadataLoadListener3(Audio63480 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.activity.trackInfoTask != null)
    {
      this.activity.trackInfoTask.cancel(true);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackInfoItem = null;
      this.activity.removeDialog(3);
    }
  }
}
