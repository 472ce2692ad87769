/*
 * Clears showingTrackInfo when any button of its dialog is clicked; which button was clicked is
 * ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener
{
    final Audio63638 activity;

    DialogClickListener3(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        activity.showingTrackInfo = false;
    }
}
