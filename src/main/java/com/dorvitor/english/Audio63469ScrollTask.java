package com.dorvitor.english;

import android.widget.ScrollView;

/** Scrolls a ScrollView to the saved track info position (Audio63469). */
final class Audio63469ScrollTask implements Runnable {
	final Audio63469 audioPlayer;
	final ScrollView scrollView;
	
	Audio63469ScrollTask(Audio63469 player, ScrollView dialogScroller) {
		this.audioPlayer = player;
		this.scrollView = dialogScroller;
	}
	
	@Override public final void run() {
		// Restores only the vertical offset from trackInfoScrollY. Horizontal scroll is always
		// reset to 0.
		scrollView.scrollTo(0, audioPlayer.trackInfoScrollY);
	}
}
