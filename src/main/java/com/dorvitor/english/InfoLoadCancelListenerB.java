/*
 * On dialog cancel, stops any running track info loader, drops it and the pending item, and
 * removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoLoadCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63661 activity;

    InfoLoadCancelListenerB(final Audio63661 audio63661) {
        super();
        this.activity = audio63661;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // With no loader running, cancel does nothing, so dialog 3 is not removed here.
        if (this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);

            this.activity.trackInfoLoader = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }

}
