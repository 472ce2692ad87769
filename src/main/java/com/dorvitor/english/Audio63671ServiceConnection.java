/*
 * Connects the owner to the bound audio service by refreshing the seek bar, the time display and
 * the paused blink. It then reconciles the owner's playlist with the service's: a missing or empty
 * service playlist receives the owner's, while a matching one replaces the owner's copy and feeds
 * the list adapter. Indicators are updated at the end of every connect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63671ServiceConnection implements ServiceConnection
{
	final Audio63671 owner;
	
	Audio63671ServiceConnection(Audio63671 owner)
	{
		this.owner = owner;
	}
	
    public final void onServiceConnected(ComponentName name, IBinder service)
    {

		owner.audioService = (AudioService)(((ServiceBinder)service).getService());
		owner.serviceConnected = true;
		owner.updateSeekBar();
		
		owner.updateTimeDisplay();
		// A paused player blinks the current time.
		if (owner.audioService.getState() == PlayerState.Paused)
		{
			owner.startBlinking();
		}

		if (owner.playlist != null && owner.audioService != null)
    	{
			Playlist servicePlaylist = owner.audioService.getPlaylist();
			// A null and a zero-size service playlist are treated alike: in both cases the service
			// gets the owner's playlist and is refreshed.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				owner.audioService.setPlaylist(owner.playlist);
				owner.audioService.refresh();
				// isAutoResumeEnabled gives the auto-resume setting: off.
				owner.audioService.setAutoResume(owner.isAutoResumeEnabled());
			}
			else
			{
				// A non-empty service playlist that differs from the owner's is left alone, and
				// the owner keeps its own list.
				if (owner.playlist.isSamePlaylist(servicePlaylist))
				{
					owner.playlist = servicePlaylist;
					owner.audioService.refresh();
					
					owner.audioService.setAutoResume(owner.isAutoResumeEnabled());
					owner.isAutoResumeEnabled();

					PlaylistAdapter adapter = (PlaylistAdapter)owner.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			
			owner.isAutoResumeEnabled();
			
			// The list adapter is updated on connect only when an initial sync is pending.
			if (owner.needsInitialSync)
			{
				owner.updateListAdapter();
				owner.clearNeedsInitialSync();
			}
    	}
    	// Runs even when there is no playlist.
    	owner.updateIndicators();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
    	// Disconnect only clears the connected flag, and the audioService reference stays
    	// assigned.
    	owner.serviceConnected = false;
    }
}
