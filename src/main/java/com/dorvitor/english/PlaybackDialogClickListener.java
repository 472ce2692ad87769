/*
 * Any button click on the dialog clears showingTrackInfo on the Audio63623 screen, whichever
 * button was pressed, marking the track-info dialog as no longer shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackDialogClickListener
        implements android.content.DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        playbackActivity.showingTrackInfo = false;
    }

    PlaybackDialogClickListener(Audio63623 audio63623)
    {
        playbackActivity = audio63623;
    }

    final Audio63623 playbackActivity;
}
