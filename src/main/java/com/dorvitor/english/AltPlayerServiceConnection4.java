/*
 * Links Audio63492 to the bound player service. It stores the service, syncs the seek bar and
 * paused display, and reconciles the playlists held by the activity and the service. It then
 * refreshes the indicators. On disconnect only serviceBound is cleared, so audioService keeps its
 * last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
		activity.audioService = (AudioService)((ServiceBinder)iBinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		// A service that is already paused when bound gets the paused display at once.
		if(activity.audioService.getState() == PlayerState.Paused)
			activity.showPausedState();
		// The service's non-empty playlist is adopted only when activity.playlist.isSamePlaylist
		// accepts it. A null or empty service playlist gets the activity's playlist instead.
		if(activity.playlist != null && activity.audioService != null)
		{
			Playlist service_playlist = activity.audioService.getPlaylist();
			if(service_playlist != null && service_playlist.size() != 0)
			{
				if(activity.playlist.isSamePlaylist(service_playlist))
				{
					// Taking the service's instance makes the activity and service share one
					// playlist object. The adapter is repointed so the list shows that object.
					activity.playlist = service_playlist;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(activity.playlist);
				}
			}
			else
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}
			// showPlaylist runs whenever firstLoad is set; this method does not clear firstLoad.
			if(activity.firstLoad)
			{
				activity.showPlaylist();
			}
		}
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName)
	{
		activity.serviceBound = false;
	}
}
