/*
 * Scrolls the given ScrollView to x 0 and the activity's trackInfoScrollY, reading the field only
 * when run.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class Audio63486ScrollRunnable implements Runnable {
    final Audio63486 activity;
    final ScrollView scrollView;
    Audio63486ScrollRunnable(final Audio63486 theActivity, final ScrollView theView) {
        activity = theActivity; scrollView = theView;
    }
    
    @Override
    public void run() { scrollView.scrollTo(0, activity.trackInfoScrollY); }
}
