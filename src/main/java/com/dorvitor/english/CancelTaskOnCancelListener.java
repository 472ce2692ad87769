/*
 * Cancelling the dialog stops a running track-info load with interruption, clears the pending item
 * and task reference, and removes dialog 3; with no task running, nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener
   implements DialogInterface.OnCancelListener
{
final Audio63622 activity;

CancelTaskOnCancelListener( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void onCancel( final DialogInterface dlgInterface )
{
   if (activity.trackInfoLoadTask != null)
   {
      activity.trackInfoLoadTask.cancel(true);
      activity.pendingTrackInfoItem = null;
      activity.trackInfoLoadTask = null;

      activity.removeDialog(3);
   }
}
}
