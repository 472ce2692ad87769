/*
 * On dialog cancel, cancels a running info task with interruption, clears pendingItem and
 * infoTask, and removes dialog id 3 so a later showDialog recreates it. Nothing happens when no
 * task is running.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackCancelListener
        implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(playbackActivity.infoTask != null)
        {
            playbackActivity.infoTask.cancel(true);
            playbackActivity.pendingItem = null;
            playbackActivity.infoTask = null;
            playbackActivity.removeDialog(3);
        }
    }

    PlaybackCancelListener(Audio63623 audio63623)
    {
        playbackActivity = audio63623;
    }

    final Audio63623 playbackActivity;
}
