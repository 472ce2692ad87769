/*
 * On the Audio63490 activity, every cancel of the dialog it is attached to resets showingTrackInfo
 * to false, however the cancel came about.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelResetListenerAlt
    implements DialogInterface.OnCancelListener
{
    final Audio63490 activity;

    CancelResetListenerAlt(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void onCancel(DialogInterface paramDialogInterface)
    {
        activity.showingTrackInfo = false;
    }
}
