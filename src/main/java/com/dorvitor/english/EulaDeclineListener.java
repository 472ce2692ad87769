/*
 * Click handler for the license dialog's decline button: it writes no preference, so the accepted
 * flag stays unset.
 */
package com.dorvitor.english;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Declining the license agreement closes the launcher.
 */
final class EulaDeclineListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    EulaDeclineListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before its activity finishes.
        dialog.dismiss();
        activity.finish();
    }
}
