/*
 * Any button click on the dialog clears showingTrackInfo on the Audio63624 screen, regardless of
 * which button, marking the track-info dialog as no longer shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackDialogClickListenerV2
    implements android.content.DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        playbackActivityV2.showingTrackInfo = false;
    }

    PlaybackDialogClickListenerV2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
