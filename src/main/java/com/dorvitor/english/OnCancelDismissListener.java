/*
 * Clears Audio63662.showingTrackInfo when the dialog is cancelled, so the screen stops treating
 * track info as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class OnCancelDismissListener implements DialogInterface.OnCancelListener {

    final Audio63662 audio;

    OnCancelDismissListener(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }

}
