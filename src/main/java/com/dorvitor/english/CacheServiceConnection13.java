/*
 * Stores the cache service when it binds, marks it bound and asks it to load the state file named
 * for this activity. On disconnect it clears the bound flag and pendingLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection13 implements ServiceConnection
{
    final Audio63638 activity;

    CacheServiceConnection13(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        activity.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).getService());
        activity.cacheBound = true;
        // Requested on every connect, including a reconnect after a disconnect.
        activity.audioCacheService.requestLoad("Audio63638_cache.dat");
        activity.isAutoResumeEnabled();
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
        // The flag is cleared before pendingLoader is dropped.
        activity.cacheBound = false;
        // audioCacheService itself stays set after a disconnect.
        activity.pendingLoader = null;
        activity.isAutoResumeEnabled();
    }
}
