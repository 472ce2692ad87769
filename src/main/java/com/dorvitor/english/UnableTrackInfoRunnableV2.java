/*
 * Closes dialog id 3 and shows a long toast saying track info is unavailable; infoTask and
 * pendingInfoItem stay as they are, unlike the other info callbacks.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableTrackInfoRunnableV2
    implements Runnable
{

    @Override
    public final void run()
    {
        playbackActivityV2.removeDialog(3);
        Toast.makeText(playbackActivityV2, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UnableTrackInfoRunnableV2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
