package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener that sets the player's trackInfoShowing flag back to false, so the dialog is no
 * longer treated as shown.
 */
final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
	final Audio63620	player;
	
	DismissFlagCancelListener(Audio63620 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.trackInfoShowing = false;
	}
}
