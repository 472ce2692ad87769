/*
 * Cancelling the dialog, e.g. with Back, clears showingTrackInfo on the Audio63623 screen, just as
 * a button click does, so both exits leave it false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackDismissListener
        implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        playbackActivity.showingTrackInfo = false;
    }

    PlaybackDismissListener(Audio63623 audio63623)
    {
        playbackActivity = audio63623;
    }

    final Audio63623 playbackActivity;
}
