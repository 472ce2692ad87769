/*
 * On the Audio63490 activity, it reports failure with a long unable_to_get_track_info toast and
 * touches no track-info fields or task references.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastRunnableAlt2
    implements Runnable
{
    final Audio63490 activity;

    TrackInfoToastRunnableAlt2(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
