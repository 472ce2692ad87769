package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/* Connection to the audio cache service; loads the cache data 
 * once bound (secondary activity).
 */
final class SecondaryCacheServiceConnection implements ServiceConnection {
     private final Audio63619 activity;
     
     SecondaryCacheServiceConnection(Audio63619 activity) {
    	 this.activity = activity;
     }
     
     @Override
     public final void onServiceConnected(ComponentName className, IBinder binder) {
         // Called when the connection with the service has been established, 
         // the binder gives us the service object...
         activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
         // Set before requestLoad, so the flag marks the binding, not a finished load.
         activity.audioCacheServiceBound = true;
         activity.audioCacheService.requestLoad("Audio63619_cache.dat");
         activity.isPlaylistPlaying();
     }

     /**
      * Cache data is cleared on loss, while audioCacheService still holds its old reference.
      */
     @Override
     public final void onServiceDisconnected(ComponentName className) {
         // Called when the connection with the service has been unexpectedly lost...
    	 activity.audioCacheServiceBound = false;
    	 activity.playlistTask = null;
    	 activity.isPlaylistPlaying();
     }
}
