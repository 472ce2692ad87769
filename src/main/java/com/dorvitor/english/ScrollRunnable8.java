/*
 * When run, scrolls the given ScrollView to the saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable8 implements Runnable {
   final Audio63483 audio;
   final ScrollView scrollView;

   ScrollRunnable8(Audio63483 audio, ScrollView scrollView) {
      this.audio = audio;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
   }
}
