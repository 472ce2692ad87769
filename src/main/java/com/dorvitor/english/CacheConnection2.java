/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets
 * serviceReady and requests a load of the activity's cache file. On disconnect it clears readiness
 * and drops pendingTask.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection2 implements ServiceConnection {
	private final Audio63468 audio; CacheConnection2(final Audio63468 audio) { this.audio=audio; }
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true; audio.audioCacheService.requestLoad("Audio63468_cache.dat"); }
	public final void onServiceDisconnected(ComponentName name) {
		// The ready flag is cleared before the pending task is dropped.
		audio.serviceReady = false; audio.pendingTask = null;
	}
}
