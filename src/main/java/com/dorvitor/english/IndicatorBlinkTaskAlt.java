package com.dorvitor.english;

import android.view.View;

/**
 * Flips the player's indicator between visible and invisible on each run, keeping the current
 * phase in blinkHidden. Does nothing while the indicator is null.
 */
final class IndicatorBlinkTaskAlt implements Runnable {
	final Audio63621 player;

	IndicatorBlinkTaskAlt(Audio63621 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		if (player.indicator != null) {
			if (player.blinkHidden)
				player.indicator.setVisibility(View.VISIBLE);
			else
				player.indicator.setVisibility(View.INVISIBLE);
		
			player.blinkHidden = !player.blinkHidden;
		}
	}
}
