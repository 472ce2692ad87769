package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection19 implements ServiceConnection
{
	final Audio63653 activity;
	
	CacheServiceConnection19(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cls, IBinder binder) 
	{
        // Binding sets cacheBound and asks the cache service to load this activity's own cache
        // file.
        activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        activity.cacheBound = true;
		activity.cacheService.requestLoad("Audio63653_cache.dat");
		
		Audio63653.isAutoResumeEnabled();
    }
	
	@Override
	public final void onServiceDisconnected(ComponentName cls) 
	{
		// cacheBound is cleared before the playlist loader is dropped.
		activity.cacheBound = false;
		activity.listTask = null;
		
		Audio63653.isAutoResumeEnabled();
    }
}
