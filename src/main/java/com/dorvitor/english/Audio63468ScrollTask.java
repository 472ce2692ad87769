package com.dorvitor.english;

import android.widget.ScrollView;

/** Scrolls a ScrollView to the saved track info position (Audio63468). */
final class Audio63468ScrollTask implements Runnable {
	final Audio63468 audioPlayer;
	final ScrollView scrollView;
	
	Audio63468ScrollTask(Audio63468 player, ScrollView dialogScroller) {
		this.audioPlayer = player;
		this.scrollView = dialogScroller;
	}
	
	@Override public final void run() {
		// Restores only the vertical offset from trackInfoScrollY. Horizontal scroll is always
		// reset to 0.
		scrollView.scrollTo(0, audioPlayer.trackInfoScrollY);
	}
}
