/*
 * Cancelling the dialog, e.g. with Back, clears showingTrackInfo on the Audio63624 screen,
 * matching the click listener, so both exits leave it false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class PlaybackDismissListenerV2
    implements android.content.DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        playbackActivityV2.showingTrackInfo = false;
    }

    PlaybackDismissListenerV2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
