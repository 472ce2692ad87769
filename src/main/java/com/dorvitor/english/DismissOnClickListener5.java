/*
 * Clears Audio63664's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whichever button it is.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener5 implements DialogInterface.OnClickListener {

    final Audio63664 audio;

    DismissOnClickListener5(final Audio63664 audio) {
        this.audio = audio;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
