/*
 * Cancels the running trackInfoLoader when its dialog is cancelled, then clears the loader and the
 * pending item through Audio63648 helpers and removes the progress dialog; with no loader it does
 * nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataListenerAlt implements DialogInterface.OnCancelListener {

    final Audio63648 audio;

    CancelMetadataListenerAlt(Audio63648 audio)
    {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        if (audio.trackInfoLoader != null) {
            // Cancel the task
            audio.trackInfoLoader.cancel(true);

            Audio63648.clearTrackInfoLoader(audio);

            // Remove the dialog
            Audio63648.clearTrackInfoItem(audio);
            audio.removeDialog(3);
        }
    }

}
