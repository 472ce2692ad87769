/*
 * Clears Audio63665's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whichever button it is.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener22 implements DialogInterface.OnClickListener {

    final Audio63665 audio;

    DismissOnClickListener22(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
