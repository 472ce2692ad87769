package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and asks it to load this activity's own cache file.
 */
final class CacheServiceConnection7
   implements ServiceConnection
{
final Audio63622 activity;

CacheServiceConnection7( final Audio63622 activity )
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
   activity.audioCacheServiceBound = true;

   // Request a cache load from this activity's cache file.
   activity.audioCacheService.requestLoad("Audio63622_cache.dat");
   Audio63622.isFirstRun();
}

@Override
public final void onServiceDisconnected(final ComponentName className)
{
   activity.audioCacheServiceBound = false;
   // Reset the flag first so disconnect handling sees the service as unbound.
   activity.playlistLoader = null;
   Audio63622.isFirstRun();
}
}
