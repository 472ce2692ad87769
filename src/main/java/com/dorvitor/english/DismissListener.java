package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Runs only when the info dialog is cancelled, for example with the back key. Button presses go
 * through DismissClickListener3.
 */
final class DismissListener implements DialogInterface.OnCancelListener {
    final Audio63460 audio;
    
    DismissListener(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	/**
	 * When the track information dialog is cancelled, clear the
	 * flag that marks it as shown
	 */
    @Override
    public final void onCancel(final DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
