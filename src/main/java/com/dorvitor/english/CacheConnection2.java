package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection2 implements ServiceConnection {
	private final PlaylistActivity audio; CacheConnection2(final PlaylistActivity audio) { this.audio=audio; }
	/**
	 * Sets the ready flag first, then asks the cache to load its data file.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.serviceReady = true; audio.audioCacheService.requestLoad("Audio63468_cache.dat");
		PlaylistActivity.getShuffleMode(); }
	public final void onServiceDisconnected(ComponentName name) {
		// The ready flag is cleared before handleCacheDisconnect runs.
		audio.serviceReady = false; audio.handleCacheDisconnect();
		PlaylistActivity.getShuffleMode();
	}
}
