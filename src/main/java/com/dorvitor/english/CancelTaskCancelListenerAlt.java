package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskCancelListenerAlt implements DialogInterface.OnCancelListener {
	final Audio63621	player;
	
	CancelTaskCancelListenerAlt(Audio63621 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cleanup runs only when a track info task exists; otherwise cancelling does nothing.
		if (player.trackInfoTask != null) {
			player.trackInfoTask.cancel(true);
			
			player.clearTrackInfoItem();
			player.clearTrackInfoTask();
			player.removeDialog(3);
		}
	}
}
