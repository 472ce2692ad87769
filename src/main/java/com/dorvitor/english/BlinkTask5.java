/*
 * Makes Audio63488's current-time label blink: each run flips the label's visibility and records
 * the new state in the activity's blinkHidden flag.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkTask5 implements Runnable{

    BlinkTask5(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkHidden) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // With a null view this flip is skipped as well, so the flag only changes while the
            // view exists.
            activity.blinkHidden = !activity.blinkHidden;
        }
    }

    final Audio63488 activity;
}
