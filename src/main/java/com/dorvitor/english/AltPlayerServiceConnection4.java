package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service for Audio63492 and syncs playlists in either direction.
 */
final class AltPlayerServiceConnection4 implements ServiceConnection
{
	final Audio63492 activity;

	AltPlayerServiceConnection4(Audio63492 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
	{
		activity.audioService = (AudioService)((ServiceBinder)iBinder).a();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if(activity.audioService.u() == PlayerState.Paused)
			activity.requestHostPause();
		// The service's non-empty playlist is adopted only when activity.playlist.a() accepts it.
		// A null or empty service playlist gets the activity's playlist instead.
		if(activity.playlist != null && activity.audioService != null)
		{
			Playlist service_playlist = activity.audioService.t();
			if(service_playlist != null && service_playlist.c() != 0)
			{
				if(activity.playlist.a(service_playlist))
				{
					activity.playlist = service_playlist;
					activity.audioService.b();
					activity.audioService.c(Audio63492.cacheAll);
					final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if(adapter != null)
						adapter.a(activity.playlist);
				}
			}
			else
			{
				activity.audioService.a(activity.playlist);
				activity.audioService.b();
				activity.audioService.c(Audio63492.cacheAll);
			}
			if(activity.firstLoad)
			{
				activity.showNewPlaylistWindow();
				activity.updateTitle();
			}
		}
		// Runs on every connect, even when the activity has no playlist.
		activity.cancelLoadingPlaylist();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		// Only the bound flag changes; audioService keeps its last value.
		activity.serviceBound = false;
	}
}
