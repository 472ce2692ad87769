package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener that sets the player's trackInfoShowing flag back to false, so the dialog is no
 * longer treated as being shown.
 */
final class DismissFlagCancelListenerAlt implements DialogInterface.OnCancelListener {
	final Audio63621	player;
	
	DismissFlagCancelListenerAlt(Audio63621 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		player.trackInfoShowing = false;
	}
}
