/*
 * Flips the blink view between visible and invisible on each run, keeping the current phase in
 * audio.blinkHidden; does nothing when no view is set.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable20 implements Runnable {
    final Audio63460 audio;
    
    BlinkRunnable20(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void run() {
		if(null != audio.blinkView) {
			if(audio.blinkHidden) {
				audio.blinkView.setVisibility(View.VISIBLE);
			} else {
				audio.blinkView.setVisibility(View.INVISIBLE);
			}
			audio.blinkHidden = !audio.blinkHidden;
		}
	}
}
