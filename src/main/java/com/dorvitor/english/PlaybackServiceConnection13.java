package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the two playlists on connect.
 */
final class PlaybackServiceConnection13 implements ServiceConnection
{
	final PlaybackActivity playerActivity;

	PlaybackServiceConnection13(PlaybackActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		this.playerActivity.playerService = (AudioService)((ServiceBinder)service).getService();
		this.playerActivity.serviceBound = true;

		this.playerActivity.updateSeekBar();

		PlaybackActivity.refreshPlaybackState();

		// If the service is found paused on bind, playback is resumed.
		if (this.playerActivity.playerService.getState() == PlayerState.Paused)
			{
			PlaybackActivity.resumePlayback(this.playerActivity);
			}

		if (this.playerActivity.playlist != null && this.playerActivity.playerService != null)
			{
			Playlist servicePlaylist = this.playerActivity.playerService.getPlaylist();

			// A non-empty service playlist that differs from ours wins, and the activity and
			// adapter switch to it. A null or empty one is given our playlist instead.
			if ((servicePlaylist != null) && servicePlaylist.size() != 0)
				{
				if (this.playerActivity.playlist.isDifferentFrom(servicePlaylist))
					{
					this.playerActivity.playlist = servicePlaylist;

					this.playerActivity.playerService.reloadPlaylist();
					this.playerActivity.playerService.setPlaybackMode(PlaybackActivity.getPlaybackMode());

					PlaybackActivity.getPlaybackMode();
					PlaylistAdapter adapter = (PlaylistAdapter)this.playerActivity.getListAdapter();

					// The adapter gets the same instance the activity now holds, so both show one
					// list.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}
				}
			else
				{
				this.playerActivity.playerService.setPlaylist(this.playerActivity.playlist);
				this.playerActivity.playerService.reloadPlaylist();
				this.playerActivity.playerService.setPlaybackMode(PlaybackActivity.getPlaybackMode());
				}

			PlaybackActivity.getPlaybackMode();

			// Scroll and display state are restored only on the first load.
			if (this.playerActivity.initialLoad)
				{
				PlaybackActivity.restoreScrollPosition(this.playerActivity);
				PlaybackActivity.restoreDisplayState(this.playerActivity);
				}
			}

		PlaybackActivity.updateControls(this.playerActivity);
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		// Only the flag is cleared. playerService still holds its earlier reference.
		this.playerActivity.serviceBound = false;
		}
}
