/*
 * When run, scrolls the given view to x 0 and the screen's scrollOffset, reading the offset at run
 * time rather than at construction.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnable2 implements Runnable {

  final AudioScreen player;
  final ScrollView view;

  ScrollToBottomRunnable2(AudioScreen player, ScrollView view) {
    this.player = player;
    this.view = view;
  }

  @Override
  public final void run() {
    view.scrollTo(0, player.scrollOffset);
  }

}
