/*
 * Scrolls the given view to the stored trackInfoScrollY, reading the value when the runnable runs,
 * not when it is created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetRunnable
   implements Runnable
{
final Audio63622   activity;
final ScrollView   scrollView;

ScrollToOffsetRunnable( final Audio63622 activity, final ScrollView scrollView )
{
   this.activity     = activity;
   this.scrollView   = scrollView;
}

public final void run()
{
   scrollView.scrollTo(0,activity.trackInfoScrollY);
}
}
