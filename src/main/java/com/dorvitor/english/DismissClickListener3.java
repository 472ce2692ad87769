package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears the shown flag when a dialog button is pressed. A cancel goes through DismissListener
 * instead.
 */
final class DismissClickListener3 implements DialogInterface.OnClickListener {
    final Audio63460 audio;
    
    DismissClickListener3(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	/**
	 * When the track information dialog is dismissed, clear the
	 * flag that marks it as shown
	 */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}
}
