package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to where it was before the screen was recreated.
 */
final class Audio63497ScrollRunnable implements Runnable {
    final Audio63497 activity;
    final ScrollView scrollView;

    Audio63497ScrollRunnable(Audio63497 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
