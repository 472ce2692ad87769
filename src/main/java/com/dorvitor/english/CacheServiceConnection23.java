/*
 * Binding callback for Audio63657's cache service. On connect it stores the service, sets
 * cacheServiceBound and loads cache state from a file named after the activity class. On
 * disconnect it clears the flag and loadingTask.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection23 implements ServiceConnection {
   final Audio63657 activity;


   CacheServiceConnection23(Audio63657 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.cacheServiceBound = true;
      this.activity.audioCacheService.loadCache("Audio63657_cache.dat");
      Audio63657.isAutoResumeEnabled();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The flag is cleared first, mirroring the set on connect.
      this.activity.cacheServiceBound = false;
      // audioCacheService is left as it is, so after disconnect it still refers to the last
      // service.
      this.activity.loadingTask = null;
      Audio63657.isAutoResumeEnabled();
   }
}
