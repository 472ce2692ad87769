/*
 * Decides at activity start whether the EULA must be shown. Only launcher entries count: an intent
 * with the launcher category or, failing that, the main action. For those entries, the dialog
 * appears until the accepted_eula preference is true, with accept and decline handled by separate
 * listeners. Once accepted, LaunchHelper runs instead. Every non-null activity is then passed to
 * LifecycleTracker, whether or not it was a launcher entry.
 */
package com.dorvitor.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

public final class EulaChecker {

    /**
     * Shows the EULA dialog on launcher entry until it has been accepted;
     * once accepted, launches directly.
     */
    public static void showEulaIfNeeded(final Activity activity) {
        if (activity == null)
            return;

        boolean isLauncher = false;
        Intent launchIntent = (activity != null) ? activity.getIntent()
                : null;
        // An activity without an intent is not treated as a launcher entry, so neither the dialog
        // nor the launch runs.
        if (launchIntent != null) {
            isLauncher = launchIntent
                    .hasCategory(Intent.CATEGORY_LAUNCHER);
            if (!isLauncher) {
                String action = launchIntent.getAction();
                if (action != null) {
                    isLauncher = action.equals(Intent.ACTION_MAIN);
                }
            }
        }

        if (isLauncher) {
            android.content.SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);

            // A missing preference reads as false, so a first launch always shows the dialog.
            // setCancelable(false) blocks the back key, leaving accept or decline as the only ways
            // out.
            if (!prefs.getBoolean("accepted_eula", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity)
                        .setTitle(R.string.eula_title)
                        .setMessage(
                                Html.fromHtml(activity
                                        .getString(R.string.eula_text)))
                        .setCancelable(false);
                builder.setIcon(R.drawable.ic_launcher_icon);

                builder.setPositiveButton(R.string.accept,
                        new EulaAcceptListener(activity))
                        .setNegativeButton(R.string.decline,
                                new EulaDeclineListener(activity));

                AlertDialog dialog = builder.show();
                if (dialog != null) {
                    // The message view is looked up after show(), once the dialog's content
                    // exists. If it is not found, the links in the HTML text are not made
                    // clickable.
                    TextView msg = (TextView) dialog
                            .findViewById(android.R.id.message);

                    if (msg != null) {
                        String failedToOpen = activity
                                .getString(R.string.failed_to_open_url);
                        // prepare() is called before create(), and create() receives the localized
                        // failed_to_open_url text.
                        LinkMovementHelper.prepare();
                        msg.setMovementMethod(LinkMovementHelper.create(failedToOpen));
                    }
                }
            } else {
                // Already accepted: the dialog is skipped and the launch happens directly.
                LaunchHelper.launch(activity);
            }
        }
        LifecycleTracker.track(activity);
    }

}
