package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioActivityServiceConnection implements ServiceConnection
{
	AudioActivityServiceConnection(AudioBrowserActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Stores the service, marks the activity connected and refreshes the seek bar before the
	 * playlists are synced.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		activity.audioService = 
			(AudioService)((ServiceBinder)service).getService();
		
		activity.connected = true;
		
		activity.updateSeekBar();
		
		AudioBrowserActivity.access$3900();
		
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			AudioBrowserActivity.access$6400(activity);
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			Playlist serviceList = activity.audioService.getPlaylist();
			
			// An empty or missing service playlist is replaced by the activity's playlist. If the
			// two playlists hold different tracks, neither is changed.
			if (serviceList == null || serviceList.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				
				activity.audioService.refreshPlaylist();
				
				activity.audioService.applySetting(
					AudioBrowserActivity.access$4600());
			}
			else if (activity.playlist.hasSameTracks(serviceList))
			{
				// With the same tracks, the activity adopts the service's instance, so both share
				// one object and the adapter is pointed at it too.
				activity.playlist = serviceList;
				
				activity.audioService.refreshPlaylist();
				
				activity.audioService.applySetting(
					AudioBrowserActivity.access$4600());
				
				AudioBrowserActivity.access$4600();
				
				PlaylistAdapter listAdapter = (PlaylistAdapter)
					activity.getListAdapter();
				
				if (listAdapter != null)
					listAdapter.setPlaylist(serviceList);
			}
			
			AudioBrowserActivity.access$4600();
			
			// The firstLoad steps run only when a playlist is set.
			if (activity.firstLoad)
			{
				AudioBrowserActivity.access$7200(activity);
				
				AudioBrowserActivity.access$7300(activity);
			}
		}
		
		AudioBrowserActivity.access$6700(activity);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		// Only the connected flag is cleared; audioService keeps its last reference.
		activity.connected = false;
	}
	
	final AudioBrowserActivity activity;
}
