/*
 * Connection callbacks for the cache service. On connect they store the service on the activity,
 * mark it bound and ask it to load the activity's cache file; on disconnect they clear the flag
 * and the reference through the activity.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection39 implements ServiceConnection {
  final Audio63455 activity;

  CacheServiceConnection39(Audio63455 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    activity.cacheBound = false;
    Audio63455.clearCacheService(activity);
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    ServiceBinder binder = (ServiceBinder) service;
    activity.audioCacheService = (AudioCacheService) binder.getService();
    activity.cacheBound = true;
    // The load is requested only after the reference and flag are set on the activity.
    activity.audioCacheService.requestLoad("Audio63455_cache.dat");

  }
}
