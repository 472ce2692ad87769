/*
 * Scrolls the given scroll view vertically to the activity's saved scrollY offset, with the
 * horizontal offset kept at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class Audio63474ScrollToPositionRunnable implements Runnable {
    final Audio63474 activity;
    final ScrollView scrollView;

    Audio63474ScrollToPositionRunnable(Audio63474 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.scrollY);
    }
}
