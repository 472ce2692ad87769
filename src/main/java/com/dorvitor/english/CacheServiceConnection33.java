/*
 * Connects an Audio63672 screen to the audio cache service, stores the service on the owner and
 * asks it to load this screen's cache file.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection33 implements ServiceConnection {
   final Audio63672 audio;

   CacheServiceConnection33(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      // cacheServiceBound is true only while the cache service is connected and is cleared on
      // disconnect.
      this.audio.cacheServiceBound = true;
      // The file name is fixed for this screen, and the Audio63673 connection passes a different
      // one.
      this.audio.audioCacheService.requestLoad("Audio63672_cache.dat");
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // On disconnect the owner's cancellableTask is cleared along with the flag, while
      // audioCacheService keeps its reference.
      this.audio.cacheServiceBound = false;
      this.audio.cancellableTask = null;
   }
}
