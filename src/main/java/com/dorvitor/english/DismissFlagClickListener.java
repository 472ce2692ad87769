package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Click listener that sets the player's trackInfoShowing flag to false, whichever dialog button
 * was pressed and whatever its index.
 */
final class DismissFlagClickListener implements DialogInterface.OnClickListener {
	final Audio63620	player;
	
	DismissFlagClickListener(Audio63620 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.trackInfoShowing = false;
	}
}
