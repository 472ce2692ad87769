package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds SoundPickerActivity to the playback service and reconciles the two playlists on connect.
 */
final class PlaybackServiceConnectionAlt3 implements ServiceConnection
{
	final SoundPickerActivity playerActivity;

	PlaybackServiceConnectionAlt3(SoundPickerActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		this.playerActivity.audioService = (AudioService)((ServiceBinder)service).getService();
		this.playerActivity.serviceConnected = true;

		this.playerActivity.updateSeekBar();

		SoundPickerActivity.refreshPlaybackState();

		// If the service is found paused on bind, playback is resumed.
		if (this.playerActivity.audioService.getState() == PlayerState.Paused)
			{
			SoundPickerActivity.resumePlayback(this.playerActivity);
			}

		if (this.playerActivity.playlist != null && this.playerActivity.audioService != null)
			{
			Playlist servicePlaylist = this.playerActivity.audioService.getPlaylist();

			// A non-empty service playlist that differs from ours wins, and the activity and
			// adapter switch to it. A null or empty one is given our playlist instead.
			if ((servicePlaylist != null) && servicePlaylist.size() != 0)
				{
				if (this.playerActivity.playlist.isDifferentFrom(servicePlaylist))
					{
					this.playerActivity.playlist = servicePlaylist;

					this.playerActivity.audioService.reloadPlaylist();
					this.playerActivity.audioService.setPlaybackMode(SoundPickerActivity.getPlaybackMode());

					SoundPickerActivity.getPlaybackMode();
					PlaylistAdapter adapter = (PlaylistAdapter)this.playerActivity.getListAdapter();

					// The adapter gets the same instance the activity now holds, so both show one
					// list.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}
				}
			else
				{
				this.playerActivity.audioService.setPlaylist(this.playerActivity.playlist);
				this.playerActivity.audioService.reloadPlaylist();
				this.playerActivity.audioService.setPlaybackMode(SoundPickerActivity.getPlaybackMode());
				}

			SoundPickerActivity.getPlaybackMode();

			// Scroll and display state are restored only on the first load.
			if (this.playerActivity.firstLoad)
				{
				SoundPickerActivity.restoreScrollPosition(this.playerActivity);
				SoundPickerActivity.restoreDisplayState(this.playerActivity);
				}
			}

		SoundPickerActivity.updateControls(this.playerActivity);
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		// Only the flag is cleared. audioService still holds its earlier reference.
		this.playerActivity.serviceConnected = false;
		}
}
