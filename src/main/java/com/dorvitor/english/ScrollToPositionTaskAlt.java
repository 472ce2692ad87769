/*
 * Scrolls the given ScrollView to x 0 and the player's scrollY. The offset is read when the task
 * runs, not when the task is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt implements Runnable {
	final Audio63621	player;
	final ScrollView				view;
	
	ScrollToPositionTaskAlt(Audio63621 player, ScrollView view) {
		this.player = player;
		this.view = view;
	}
	
	@Override
	public final void run() {
		view.scrollTo(0, player.scrollY);
	}
}
