/*
 * Ends a track-info request that produced nothing: it closes dialog 3 and shows a long toast
 * saying the info could not be fetched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable2 implements Runnable
{
    final Audio63638 activity;

    UnableToGetInfoRunnable2(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void run()
    {
        // pendingTrackInfoItem and trackInfoLoader are left as they are.
        activity.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
