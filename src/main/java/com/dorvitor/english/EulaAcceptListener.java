/*
 * Click handler for the license dialog's accept button: it writes the flag, closes the dialog,
 * then hands the activity to LaunchHelper, in that order.
 */
package com.dorvitor.english;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * Stores the license agreement's acceptance and goes on with the launch.
 */
final class EulaAcceptListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    EulaAcceptListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the flag is stored before the launch continues.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("accepted_eula", true).commit();
        dialog.dismiss();
        LaunchHelper.launch(activity);
    }
}
