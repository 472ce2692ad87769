package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Used when binding to the {@link AudioCacheService} from the tracks list
 * screen.
 */
final class SecondCacheServiceConnection implements ServiceConnection {

   final Audio63504 activity;

   /**
    * Creates a new {@link SecondCacheServiceConnection} instance.
    *
    * @param audioActivity The list activity instance.
    */
   SecondCacheServiceConnection(final Audio63504 audioActivity) {
      activity = audioActivity;
   }

   /**
    * Works like CacheServiceConnection5 but for Audio63504, and loads "Audio63504_cache.dat".
    */
   @Override
   public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
      final ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      activity.audioCacheService = (AudioCacheService) serviceBinder.getService();
      activity.cacheBound = true;

      activity.audioCacheService.requestLoad("Audio63504_cache.dat");

      Audio63504.isFirstLaunch();
   }

   @Override
   public void onServiceDisconnected(final ComponentName componentName) {
      // The flag drops, cached state is cleared and the old audioCacheService reference too.
      activity.cacheBound = false;

      activity.playlistLoader = null;
      activity.audioCacheService = null;
      Audio63504.isFirstLaunch();
   }
}
