/*
 * If a track-info task exists when the dialog is cancelled, it is cancelled with interruption
 * allowed, trackInfoTask and pendingTrackItem are nulled, and dialog 3 is removed. With no task
 * the cancel does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelLoadListenerAlt
    implements DialogInterface.OnCancelListener
{
    final Audio63490 activity;

    CancelLoadListenerAlt(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void onCancel(DialogInterface paramDialogInterface)
    {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
        }
    }
}
