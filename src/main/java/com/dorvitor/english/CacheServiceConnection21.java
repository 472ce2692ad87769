/*
 * Binding callback for Audio63656's cache service. On connect it stores the service, sets
 * cacheServiceBound and loads cache state from a file named after the activity class. On
 * disconnect it clears the flag and playlistLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection21 implements ServiceConnection {
   final Audio63656 activity;
   
   CacheServiceConnection21(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.cacheServiceBound = true;
      this.activity.audioCacheService.loadCache("Audio63656_cache.dat");
      Audio63656.isAutoResumeEnabled();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The flag is cleared first, mirroring the set on connect.
      this.activity.cacheServiceBound = false;
      // audioCacheService is not reset here, so it keeps pointing at the last connected service.
      this.activity.playlistLoader = null;
      Audio63656.isAutoResumeEnabled();
   }
}
