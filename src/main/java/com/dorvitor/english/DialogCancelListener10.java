/*
 * Clears Audio63488's showingTrackInfo flag when the dialog is cancelled; the track-info callbacks
 * set it to true just before showDialog(2).
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener10 implements DialogInterface.OnCancelListener {

    DialogCancelListener10(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }

    final Audio63488 activity;
}
