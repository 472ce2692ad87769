package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63649CacheServiceConnection implements ServiceConnection {

	/** Reference to parent activity. */
	final Audio63649 audio;

	/**
	 * Creates a new instance of the Audio63649CacheServiceConnection class.
	 *
	 * @param owner the parent activity
	 */
	Audio63649CacheServiceConnection( final Audio63649 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected( final ComponentName className, final IBinder service ) {
		// The cache file is requested only after cacheService is assigned.
		audio.cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).getService();
		audio.cacheBound = true;
		// Each activity loads its own cache file, named after its class.
		audio.cacheService.requestLoad( "Audio63649_cache.dat" );
		audio.isAutoResumeEnabled();
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected( final ComponentName className ) {
		// cacheService stays assigned; only the flag and the playlist loader are cleared.
		audio.cacheBound = false;
		audio.playlistLoader = null;
		audio.isAutoResumeEnabled();
	}

}
