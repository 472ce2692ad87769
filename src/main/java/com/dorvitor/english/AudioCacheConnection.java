/*
 * Handles binding to the cache service for an Audio63461 screen. On connect it stores the service,
 * sets ready and asks the service to load that screen's cache file. On disconnect it clears ready
 * and drops the playlist loader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
	final Audio63461 audio;

	AudioCacheConnection(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder holding an AudioCacheService; anything else throws
		// ClassCastException.
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.ready = true;
		audio.cacheService.requestLoad("Audio63461_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.ready = false;
		audio.playlistLoader = null;
	}
}
