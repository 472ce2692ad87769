/*
 * Binds the activity to the cache service: on connect it stores the service, sets
 * cacheServiceBound and requests "Audio63487_cache.dat"; on disconnect it resets the flag and
 * playlistLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63487CacheConnection implements ServiceConnection {
    
   final Audio63487 activity;
   Audio63487CacheConnection(Audio63487 theActivity) { activity = theActivity; }
   
   @Override
   public void onServiceConnected(ComponentName name, IBinder pService) {
       activity.audioCacheService = (AudioCacheService) ((ServiceBinder)pService).getService();
       // cacheServiceBound is true only while the cache service is connected.
       activity.cacheServiceBound = true;
       // requestLoad goes through audioCacheService, so it depends on the assignment above.
       activity.audioCacheService.requestLoad("Audio63487_cache.dat");
   }
   @Override
   public void onServiceDisconnected(ComponentName name) {
       activity.cacheServiceBound = false;
       // audioCacheService keeps its last value; only the flag and playlistLoader are reset.
       activity.playlistLoader = null;
   }
}
