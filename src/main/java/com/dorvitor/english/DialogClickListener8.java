/*
 * Clears showingTrackInfo on a click, whatever button index i names, so a click resets the flag
 * just as a cancel does.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener8 implements DialogInterface.OnClickListener {

    DialogClickListener8(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onClick(DialogInterface dialoginterface, int i) {
        activity.showingTrackInfo = false;
    }

    final Audio63488 activity;
}
