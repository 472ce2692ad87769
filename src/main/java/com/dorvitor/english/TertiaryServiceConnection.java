package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/* Connection to the audio service; syncs the activity's playlist 
 * with the service once bound (tertiary activity).
 */
final class TertiaryServiceConnection implements ServiceConnection {
     private final Audio63620 activity;
     
     TertiaryServiceConnection(Audio63620 activity) {
    	 this.activity = activity;
     }
     
     /**
      * The binder must be a ServiceBinder wrapping an AudioService, or the casts throw
      * ClassCastException.
      */
     @Override
     public final void onServiceConnected(ComponentName className, IBinder binder) {
         // Called when the connection with the service has been established, 
         // the binder gives us the service object...
         activity.audioService = (AudioService)((ServiceBinder)binder).getService();
         activity.serviceConnected = true;
         activity.updatePlayerControls();
         activity.updateSeekBar();
         if (activity.audioService.getState() == PlayerState.Paused) {
         	activity.startBlinking();
         }
         // audioService was already dereferenced above, so only a null playlist skips this block.
         if ((activity.playlist != null) && (activity.audioService != null)) {
        	 Playlist servicePlaylist = activity.audioService.getPlaylist();
        	 // A null or empty service playlist is replaced by ours; a non-empty one replaces ours
        	 // when they differ.
        	 if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
	        	 if (activity.playlist.isSamePlaylist(servicePlaylist) == true) {
	 				// We're out of sync, reset with service's copy of playlist...
	 				activity.playlist = servicePlaylist;
	 				// From here activity.playlist is the very object getPlaylist returned, not a
	 				// copy of it.
	 				activity.audioService.refresh();
	 				activity.audioService.setAutoResume(false);
	 				PlaylistAdapter adapter = 
	 					(PlaylistAdapter)activity.getListAdapter();
	 				if (adapter != null) {
	 					// The adapter is handed the adopted playlist so its rows match the
	 					// service.
	 					adapter.setPlaylist(servicePlaylist);
	 				}
	 			}
        	 } else {
        		 // Service has no playlist or an empty one, supply ours...
        		 activity.audioService.setPlaylist(activity.playlist);
        		 activity.audioService.refresh();
        		 activity.audioService.setAutoResume(false);
        	 }
 			// On a fresh start the list is shown once, and initialLoad is then cleared.
 			if (activity.initialLoad == true) {
 				activity.updateListAdapter();
 				activity.clearInitialLoad();
 			}
 		}
         // Once the audio service is fully initialized, refresh the shuffle and repeat icons...
         activity.updateIndicators();
     }

     /**
      * audioService is not reset to null, so a non-null audioService does not prove the connection
      * is alive.
      */
     @Override
     public final void onServiceDisconnected(ComponentName className) {
         // Called when the connection with the service has been unexpectedly lost...
    	 activity.serviceConnected = false;
     }
}
