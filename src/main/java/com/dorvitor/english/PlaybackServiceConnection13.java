package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the two playlists on connect.
 */
final class PlaybackServiceConnection13 implements ServiceConnection
{
	final Audio63679 playerActivity;

	PlaybackServiceConnection13(Audio63679 playerActivity)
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

		Audio63679.refreshPlaybackState();

		// If the service is found paused on bind, the paused time blinks.
		if (this.playerActivity.playerService.getState() == PlayerState.Paused)
			{
			Audio63679.startBlinking(this.playerActivity);
			}

		if (this.playerActivity.playlist != null && this.playerActivity.playerService != null)
			{
			Playlist servicePlaylist = this.playerActivity.playerService.getPlaylist();

			// A non-empty service playlist that is the same playlist as ours wins, and the activity
			// and adapter switch to its instance. A null or empty one is given our playlist instead.
			if ((servicePlaylist != null) && servicePlaylist.size() != 0)
				{
				if (this.playerActivity.playlist.isSamePlaylist(servicePlaylist))
					{
					this.playerActivity.playlist = servicePlaylist;

					this.playerActivity.playerService.refresh();
					this.playerActivity.playerService.setAutoResume(Audio63679.isAutoResumeEnabled());

					Audio63679.isAutoResumeEnabled();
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
				this.playerActivity.playerService.refresh();
				this.playerActivity.playerService.setAutoResume(Audio63679.isAutoResumeEnabled());
				}

			Audio63679.isAutoResumeEnabled();

			// The list adapter is updated only on the first load.
			if (this.playerActivity.initialLoad)
				{
				this.playerActivity.updateListAdapter();
				Audio63679.clearInitialLoad(this.playerActivity);
				}
			}

		this.playerActivity.updateIndicators();
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		// Only the flag is cleared. playerService still holds its earlier reference.
		this.playerActivity.serviceBound = false;
		}
}
