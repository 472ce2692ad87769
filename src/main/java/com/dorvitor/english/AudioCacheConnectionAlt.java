/*
 * Handles binding to the cache service for an Audio63462 screen. On connect it stores the service,
 * sets playerReady and requests a load of that screen's own cache file. On disconnect it clears
 * playerReady and drops the playlist task.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnectionAlt implements ServiceConnection {
	final Audio63462 audio;

	AudioCacheConnectionAlt(Audio63462 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires a ServiceBinder wrapping an AudioCacheService, or ClassCastException
		// is thrown.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.playerReady = true;
		audio.cacheService.requestLoad("Audio63462_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.playerReady = false;
		audio.playlistTask = null;
	}
}
