/*
 * Connects the activity to the audio cache service. On connect it stores the service, sets
 * serviceReady and requests a load of this activity's own cache file. On disconnect it clears
 * readiness and drops playlistLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection44 implements ServiceConnection {
	private final Audio63467 audio; CacheServiceConnection44(final Audio63467 audio) { this.audio=audio; }
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true; audio.audioCacheService.requestLoad("Audio63467_cache.dat"); }
	public final void onServiceDisconnected(ComponentName name) {
		// The ready flag is cleared before the expansion task is dropped.
		audio.serviceReady = false; audio.playlistLoader = null;

	}
}
