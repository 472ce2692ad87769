package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable22 implements Runnable {
	private final Audio63467 audio; BlinkRunnable22(final Audio63467 audio) { this.audio=audio; }
	/**
	 * Each run flips blinkHidden, so successive runs alternate visible and invisible. It does
	 * nothing while timeCurrent is null.
	 */
	public final void run() { if(audio.timeCurrent != null) { if(audio.blinkHidden) audio.timeCurrent.setVisibility(View.VISIBLE);
		else audio.timeCurrent.setVisibility(View.INVISIBLE); audio.blinkHidden = !audio.blinkHidden; } }
}
