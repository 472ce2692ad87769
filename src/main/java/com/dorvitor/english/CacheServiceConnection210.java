/*
 * Connects Audio63477 to the cache service. On connect it stores the service, sets
 * cacheServiceConnected and asks the service to load "Audio63477_cache.dat". On disconnect it
 * clears that flag and sets expandTask to null, and the stored service reference is left in place.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection210 implements ServiceConnection {
   final Audio63477 audio;

   CacheServiceConnection210(Audio63477 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.cacheServiceConnected = true;
      this.audio.audioCacheService.requestLoad("Audio63477_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.audio.cacheServiceConnected = false;
      this.audio.expandTask = null;
   }
}
