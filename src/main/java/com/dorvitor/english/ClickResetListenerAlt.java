/*
 * A click on the dialog resets showingTrackInfo on the Audio63490 activity to false; the button
 * index is ignored, so every button behaves the same.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClickResetListenerAlt
    implements DialogInterface.OnClickListener
{
    final Audio63490 activity;

    ClickResetListenerAlt(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        activity.showingTrackInfo = false;
    }
}
