/*
 * Clears Audio63664's showingTrackInfo flag when the attached dialog is cancelled, for example
 * with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListener4 implements DialogInterface.OnCancelListener {

    final Audio63664 audio;

    DismissOnCancelListener4(final Audio63664 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
