package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the two playlists.
 */
final class AudioServiceConnection10 implements ServiceConnection
{
	final Audio63681 audio;
	
	AudioServiceConnection10(Audio63681 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// get service Binder
		final ServiceBinder binder = (ServiceBinder)service;
		// get service Object
		audio.audioService = (AudioService)binder.getService();
		audio.serviceBound = true;
		// resume seek bar, if necessary
		audio.updateSeekBar();
		// set button states
		Audio63681.refreshControls();
		// Only the paused state starts the blinking here.
		if (audio.audioService.getState() == PlayerState.Paused)
		{
			audio.startBlinking();
		}
		// assign the current playlist to the service
		if ((audio.playlist != null) && (audio.audioService != null))
		{
			final Playlist returnedPlaylist = audio.audioService.getPlaylist();
			// A non-empty service playlist wins. If it matches, the activity and adapter adopt the
			// service's instance so all share one object. If it does not match, neither side
			// changes.
			if ((returnedPlaylist != null) && (returnedPlaylist.size() != 0))
			{
				boolean equal = audio.playlist.isSamePlaylist(returnedPlaylist);
				if (equal)
				{
					audio.playlist = returnedPlaylist;
					// refresh the service
					audio.audioService.refresh();
					// isAutoResumeEnabled gives the auto-resume setting: off.
					audio.audioService.setAutoResume(Audio63681.isAutoResumeEnabled());
					Audio63681.isAutoResumeEnabled();
					// assign the playlist in the adapter
					final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(returnedPlaylist);
					}
				}
			}
			else
			{
				// An empty or null service playlist is replaced by the activity's own.
				audio.audioService.setPlaylist(audio.playlist);
				// refresh the service
				audio.audioService.refresh();
				audio.audioService.setAutoResume(Audio63681.isAutoResumeEnabled());
			}
			Audio63681.isAutoResumeEnabled();
			// The list adapter is updated only on first load, and only when the activity has a
			// playlist.
			if (audio.firstLoad)
			{
				// update the list adapter
				audio.updateListAdapter();
				// clear firstLoad
				audio.clearFirstLoad();
			}
		}
		// update the shuffle and repeat indicators
		audio.updateIndicators();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		audio.serviceBound = false;
	}
}
