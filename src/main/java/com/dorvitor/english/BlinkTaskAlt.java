/*
 * Makes Audio63489's currentTimeView blink: each run shows the view if blinkHidden is true and
 * hides it otherwise, then flips the flag.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkTaskAlt implements Runnable {

    BlinkTaskAlt(Audio63489 audio63489) {
        super();
        activity = audio63489;
    }

    @Override
  public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkHidden) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Example: with the flag false, a run hides the view and sets it true, and the next
            // run shows it again.
            activity.blinkHidden = !activity.blinkHidden;
        }
    }

    final Audio63489 activity;
}
