/*
 * Flips blinkView between visible and invisible on each run and records the new state in
 * blinkHidden. Nothing happens while blinkView is null.
 */
package com.dorvitor.english;

import android.view.View;

/**
 * Toggles the visibility of the blinking view.
 *
 */

final class BlinkRunnable3 implements Runnable {

    final Audio63502 activity; // Hold reference to enclosing activity

    BlinkRunnable3(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void run() {
        if (activity.blinkView != null) {
            if (activity.blinkHidden) {
                activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                activity.blinkView.setVisibility(View.INVISIBLE);
            }
            activity.blinkHidden = !activity.blinkHidden;
        }
    }

}
