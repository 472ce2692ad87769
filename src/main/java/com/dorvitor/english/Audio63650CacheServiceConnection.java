package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Event handler class dealing with connection to the cache service.
 */
final class Audio63650CacheServiceConnection implements ServiceConnection {

	/** Reference to parent activity. */
	final Audio63650 audio;

	/**
	 * Creates a new instance of the Audio63650CacheServiceConnection class.
	 *
	 * @param owner the parent activity
	 */
	Audio63650CacheServiceConnection( final Audio63650 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected( final ComponentName className, final IBinder service ) {
		// The cache file is requested only after audioCacheService is assigned.
		audio.audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).getService();
		audio.cacheBound = true;
		// Each activity loads its own cache file, named after its class.
		audio.audioCacheService.requestLoad( "Audio63650_cache.dat" );
		audio.isAutoResumeEnabled();
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected( final ComponentName className ) {
		// audioCacheService stays assigned; only the flag is cleared.
		audio.cacheBound = false;
		audio.cancelCacheDownloadsTask();
		audio.isAutoResumeEnabled();
	}

}
