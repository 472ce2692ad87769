/*
 * On cancel, if a metadata task exists, this cancels it with interruption, clears the pending item
 * and the task, and removes dialog 3. Otherwise the cancel has no effect.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataOnCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63499 activity;

    CancelMetadataOnCancelListenerB(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {

        // Does nothing when no task exists. The pending item is dropped too.
        if (activity.trackInfoTask != null) {

            activity.trackInfoTask.cancel(true);

            activity.clearPendingItem();

            activity.clearTrackInfoTask();
            // Removing rather than dismissing means dialog 3 is rebuilt the next time it is shown.
            activity.removeDialog(3);
        }
    }

}
