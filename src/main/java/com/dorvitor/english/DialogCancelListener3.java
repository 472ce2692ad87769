/*
 * Clears showingTrackInfo when the user cancels the dialog this listener is attached to, for
 * example with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
    final Audio63638 activity;

    DialogCancelListener3(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onCancel(DialogInterface paramDialogInterface)
    {
        activity.showingTrackInfo = false;
    }
}
