/*
 * When the dialog is cancelled while a track-info task exists, cancels it with interruption,
 * clears the task and item references and removes dialog 3; with no task, nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListener5 implements DialogInterface.OnCancelListener {

    final Audio63662 audio;

    CancelTaskListener5(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;

            audio.trackInfoItem = null;

            audio.removeDialog(3);
        }
    }

}
