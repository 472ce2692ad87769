/*
 * Scrolls the given ScrollView to trackInfoScrollY with a horizontal offset of 0; the field is
 * read when the runnable runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable9 implements Runnable {

    final Audio63662 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable9(final Audio63662 a, final ScrollView sv)
    {
        audio = a;
        scrollView = sv;
    }

    @Override
    public void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

}
