package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskCancelListenerAlt implements DialogInterface.OnCancelListener {
	final Audio63621	player;
	
	CancelTaskCancelListenerAlt(Audio63621 player) {
		this.player = player;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cleanup runs only when a sync task exists; otherwise cancelling does nothing.
		if (player.cacheSyncTask != null) {
			player.cacheSyncTask.cancel(true);
			
			player.abortGettingTrackInfo();
			player.freeMetadataRetriever();
			player.removeDialog(3);
		}
	}
}
