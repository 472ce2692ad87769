/*
 * On dialog cancel, interrupts and cancels any running info task, clears pendingInfoItem and
 * infoTask, and removes dialog id 3 so the next showDialog rebuilds it. The call is a no-op
 * without a task.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackCancelListenerV2
    implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(playbackActivityV2.infoTask != null)
        {
            playbackActivityV2.infoTask.cancel(true);
            playbackActivityV2.pendingInfoItem = null;
            playbackActivityV2.infoTask = null;
            playbackActivityV2.removeDialog(3);
        }
    }

    PlaybackCancelListenerV2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
