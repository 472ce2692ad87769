/*
 * Restores the saved vertical scroll of the track-info view for Audio63490, reading
 * trackInfoScrollY at run time so the latest value wins.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToRunnableAlt
    implements Runnable
{
    final Audio63490 activity;
    final ScrollView scrollView;

    ScrollToRunnableAlt(Audio63490 paramAudio, ScrollView paramScrollView)
    {
        activity = paramAudio;
        scrollView = paramScrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
