/*
 * Connects the Audio63667 activity to the player service: it syncs the seek bar, blinks the time
 * label when paused, reconciles the playlist, then refreshes icons; disconnect just clears
 * serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryPlayerServiceConnection implements ServiceConnection
{
	final Audio63667 activity;

	SecondaryPlayerServiceConnection(Audio63667 activity)
	{
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceConnected = true;

		activity.updateSeekBar();


		if (activity.audioService.getState() == PlayerState.Paused)
		{
			Audio63667.startTimeBlink(activity);
		}

		if (activity.playlist != null && activity.audioService != null)
		{
			final Playlist sourcePlaylist = activity.audioService.getPlaylist();

			// If the service has no tracks it adopts the activity's playlist. If it holds the same
			// playlist, the activity and adapter switch to the service's instance. Any other
			// playlist is kept as is.
			if (sourcePlaylist == null || sourcePlaylist.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}
			else if (activity.playlist.isSamePlaylist(sourcePlaylist))
			{
				activity.playlist = sourcePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);

				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(sourcePlaylist);
				}
			}


			// needsSync is cleared after the list refresh, so the refresh happens once.
			if (activity.needsSync)
			{
				activity.refreshListView(activity.getListView());
				activity.needsSync = false;
			}
		}

		Audio63667.refreshIcons(activity);
	}

	public final void onServiceDisconnected(final ComponentName name)
	{
		activity.serviceConnected = false;
	}
}
