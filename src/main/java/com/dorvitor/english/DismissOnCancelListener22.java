/*
 * Clears Audio63665's showingTrackInfo flag when the attached dialog is cancelled, for example
 * with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListener22 implements DialogInterface.OnCancelListener {

    final Audio63665 audio;

    DismissOnCancelListener22(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
