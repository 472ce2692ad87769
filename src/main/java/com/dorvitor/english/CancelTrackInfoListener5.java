/*
 * When the attached dialog is cancelled, aborts Audio63488's in-flight track-info lookup, forgets
 * its task and item, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListener5 implements DialogInterface.OnCancelListener {

    CancelTrackInfoListener5(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onCancel(DialogInterface dialoginterface) {
        // With no task running, cancelling does nothing at all, not even removing dialog 3.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio63488 activity;
}
