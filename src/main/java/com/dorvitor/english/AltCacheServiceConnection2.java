package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection2 implements ServiceConnection
{
	final Audio63654 activity;
	
	AltCacheServiceConnection2(Audio63654 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cls, IBinder binder) 
	{
        // Binding sets cacheBound and asks the cache service to load this activity's own cache
        // file.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheBound = true;
		activity.audioCacheService.requestLoad("Audio63654_cache.dat");
		
		Audio63654.getSavedPosition();
    }
	
	@Override
	public final void onServiceDisconnected(ComponentName cls) 
	{
		// cacheBound is cleared before the activity is told the cache is gone.
		activity.cacheBound = false;
		Audio63654.onCacheDisconnected(activity);
		
		Audio63654.getSavedPosition();
    }
}
