/*
 * Scrolls the given track-info view to trackInfoScrollY with x fixed at 0. The screen's offset is
 * read at run time rather than at construction.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnableV2
    implements Runnable
{

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, playbackActivityV2.trackInfoScrollY);
    }

    ScrollToPositionRunnableV2(Audio63624 audio63624, ScrollView scrollview)
    {
        playbackActivityV2 = audio63624;
        scrollView = scrollview;
    }

    final Audio63624 playbackActivityV2;
    final ScrollView scrollView;
}
