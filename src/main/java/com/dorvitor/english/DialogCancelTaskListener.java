/*
 * On cancel, stops a running trackInfoLoader with interruption allowed, forgets the pending item
 * and closes dialog 3. With no loader set, cancelling does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio63638 activity;

    DialogCancelTaskListener(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onCancel(DialogInterface paramDialogInterface)
    {
        if (activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
