/*
 * Scrolls the given ScrollView to x 0 and the player's scrollY. The offset is read when the task
 * runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTask3 implements Runnable {
	final Audio63620	player;
	final ScrollView				view;
	
	ScrollToPositionTask3(Audio63620 player, ScrollView view) {
		this.player = player;
		this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, player.scrollY);
	}
}
