package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Click listener that sets the player's trackInfoShowing flag to false, whichever dialog button
 * was pressed and whatever index it reports.
 */
final class DismissFlagClickListenerAlt implements DialogInterface.OnClickListener {
	final Audio63621	player;
	
	DismissFlagClickListenerAlt(Audio63621 player) {
		this.player = player;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		player.trackInfoShowing = false;
	}
}
