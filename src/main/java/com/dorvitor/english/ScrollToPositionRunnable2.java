/*
 * Scrolls the given track-info view to the saved vertical offset trackInfoScrollY, keeping x at 0.
 * The offset is read when the runnable runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2
    implements Runnable
{

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, playbackActivity.trackInfoScrollY);
    }

    ScrollToPositionRunnable2(Audio63623 audio63623, ScrollView scrollview)
    {
        playbackActivity = audio63623;
        scrollView = scrollview;
    }

    final Audio63623 playbackActivity;
    final ScrollView scrollView;
}
