/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToOffsetTask22 implements Runnable {
   final Audio63476 audio;
   final ScrollView scrollView;

   ScrollToOffsetTask22(Audio63476 audio, ScrollView scrollView) {
      this.audio = audio;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
   }
}
