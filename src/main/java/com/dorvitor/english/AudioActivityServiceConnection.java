/*
 * Stores the bound audio service, marks the activity connected, updates the seek bar and starts
 * the time blink if playback is paused. It then syncs playlists. An empty service gets the
 * activity's playlist, while a service holding the same playlist keeps its own instance, which the
 * activity and its adapter adopt. The first connect also refreshes the list view. Mode icons
 * update on every connect, and a disconnect only clears connected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioActivityServiceConnection implements ServiceConnection
{
	AudioActivityServiceConnection(Audio63637 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		activity.audioService = 
			(AudioService)((ServiceBinder)service).getService();
		
		activity.connected = true;
		
		activity.updateSeekBar();
		
		Audio63637.isLoggingEnabled();
		
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			activity.startTimeBlink();
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist serviceList = activity.audioService.getPlaylist();
			
			// A service list that is missing or empty takes the activity's playlist. An unrelated
			// non-empty list is left untouched.
			if (serviceList == null || serviceList.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				
				activity.audioService.refresh();
				
				activity.audioService.setAutoResume(
					Audio63637.isAutoResumeEnabled());
			}
			else if (activity.playlist.isSamePlaylist(serviceList))
			{
				// From here on, the activity, the adapter and the service all refer to the
				// service's Playlist instance.
				activity.playlist = serviceList;
				
				activity.audioService.refresh();
				
				activity.audioService.setAutoResume(
					Audio63637.isAutoResumeEnabled());
				
				Audio63637.isAutoResumeEnabled();
				
				PlaylistAdapter listAdapter = (PlaylistAdapter)
					activity.getListAdapter();
				
				if (listAdapter != null)
					listAdapter.setPlaylist(serviceList);
			}
			
			Audio63637.isAutoResumeEnabled();
			
			if (activity.firstLoad)
			{
				activity.refreshList(activity.getListView());
				
				activity.firstLoad = false;
			}
		}
		
		activity.updateModeIcons();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		activity.connected = false;
	}
	
	final Audio63637 activity;
}
