/*
 * Connects Audio63476 to the cache service. On connect it stores the service, sets serviceBound
 * and requests a load of "Audio63476_cache.dat". On disconnect it clears serviceBound and sets
 * playlistLoader to null, and cacheService keeps its old value.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection48 implements ServiceConnection {
   final Audio63476 audio;

   CacheServiceConnection48(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.audio.serviceBound = true;
      this.audio.cacheService.requestLoad("Audio63476_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.audio.serviceBound = false;
      this.audio.playlistLoader = null;
   }
}
