/*
 * Runnable that scrolls the given ScrollView to x 0 and the trackInfoScrollY offset. The offset is
 * read when the runnable runs, not when it is created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetTask implements Runnable {
   final Audio63656 activity;
   final ScrollView scrollView;
   
   ScrollToOffsetTask(Audio63656 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      ScrollView view = this.scrollView;
      int scrollY = this.activity.trackInfoScrollY;
      view.scrollTo(0, scrollY);
   }
}
