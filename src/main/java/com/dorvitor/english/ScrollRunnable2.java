/*
 * Restores the given scroll view to the vertical offset saved in trackInfoScrollY, always at
 * horizontal position 0.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable
{
    final Audio63638 activity;
    final ScrollView scrollView;

    ScrollRunnable2(Audio63638 paramActivity, ScrollView paramScrollView)
    {
        activity = paramActivity;
        scrollView = paramScrollView;
    }

    public final void run()
    {
        this.scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
