/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. No player fields
 * change.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio63620	player;
	
	TrackInfoErrorToast(Audio63620 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
