/*
 * Scrolls the given ScrollView vertically to the activity's saved trackInfoScrollY with x fixed at
 * 0. The offset is read when run() executes, not when the task is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask12
  implements Runnable
{
  final Audio63480 activity;
  final ScrollView scrollView;

  ScrollToPositionTask12(Audio63480 activity, ScrollView paramScrollView)
  {
    this.activity = activity;
    this.scrollView = paramScrollView;
  }

  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
