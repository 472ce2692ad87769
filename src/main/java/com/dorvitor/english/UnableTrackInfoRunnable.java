/*
 * Closes dialog id 3 and shows a long toast saying track info is unavailable; unlike the other
 * info callbacks, it leaves infoTask and pendingItem as they are.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        playbackActivity.removeDialog(3);
        Toast.makeText(playbackActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UnableTrackInfoRunnable(Audio63623 audio63623)
    {
        playbackActivity = audio63623;
    }

    final Audio63623 playbackActivity;
}
