package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and asks it to load this activity's own cache file.
 */
final class CacheServiceConnectionB
   implements ServiceConnection
{
final Audio63623 activity;

CacheServiceConnectionB( final Audio63623 activity )
{
   this.activity  = activity;
}

@Override
public final void onServiceConnected(
   final ComponentName className,
   final IBinder       iBinder
)
{
   // Get the local binder service access.
   final ServiceBinder  binder  = (ServiceBinder)iBinder;

   // Extract the cache service from the binder.
   activity.audioCacheService = (AudioCacheService)binder.getService();
   activity.cacheServiceBound = true;

   // Request a cache load from this activity's cache file.
   activity.audioCacheService.requestLoad("Audio63623_cache.dat");
   Audio63623.isFeatureEnabled();
}

@Override
public final void onServiceDisconnected(final ComponentName className)
{
   activity.cacheServiceBound = false;
   // Reset the flag first so disconnect handling sees the service as unbound.
   activity.loadingTask = null;
   Audio63623.isFeatureEnabled();
}
}
