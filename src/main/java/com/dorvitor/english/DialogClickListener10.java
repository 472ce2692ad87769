/*
 * Any button click on the dialog clears showingTrackInfo, the same reset that cancelling performs.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener10 implements DialogInterface.OnClickListener {
	
	final Audio63496 audio;

	DialogClickListener10(Audio63496 a) {
		this.audio = a;
	}

	public final void onClick(DialogInterface dialog, int id) {
		audio.showingTrackInfo = false;
	}
}
