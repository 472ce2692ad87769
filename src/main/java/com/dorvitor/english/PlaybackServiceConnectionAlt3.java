/*
 * On connect, stores the playback service on Audio63680, updates the seek bar and starts the time
 * blink when the service is paused. It then decides which playlist the activity and the service
 * share. Indicators are updated at the end of every connect, and disconnect only clears the
 * connected flag.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63680 to the playback service and reconciles the two playlists on connect.
 */
final class PlaybackServiceConnectionAlt3 implements ServiceConnection
{
	final Audio63680 playerActivity;

	PlaybackServiceConnectionAlt3(Audio63680 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		this.playerActivity.mAudioService = (AudioService)((ServiceBinder)service).getService();
		this.playerActivity.mServiceConnected = true;

		this.playerActivity.updateSeekBar();


		// Paused is the only state that starts the blink here.
		if (this.playerActivity.mAudioService.getState() == PlayerState.Paused)
			{
			this.playerActivity.startTimeBlink();
			}

		if (this.playerActivity.mPlaylist != null && this.playerActivity.mAudioService != null)
			{
			Playlist servicePlaylist = this.playerActivity.mAudioService.getPlaylist();

			// When the service holds a non-empty playlist, the activity adopts it only if
			// isSamePlaylist matches its own. A different non-empty playlist stays in the service,
			// and the activity keeps its own list. A null or empty service playlist is replaced
			// with the activity's playlist.
			if ((servicePlaylist != null) && servicePlaylist.size() != 0)
				{
				if (this.playerActivity.mPlaylist.isSamePlaylist(servicePlaylist))
					{
					this.playerActivity.mPlaylist = servicePlaylist;

					this.playerActivity.mAudioService.refresh();
					// Auto-resume is turned off in both branches that reconcile the playlist.
					this.playerActivity.mAudioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter)this.playerActivity.getListAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
					}
				}
			else
				{
				this.playerActivity.mAudioService.setPlaylist(this.playerActivity.mPlaylist);
				this.playerActivity.mAudioService.refresh();
				this.playerActivity.mAudioService.setAutoResume(false);
				}


			// The list view is refreshed only on the first connection; clearing mFirstLoad makes
			// later reconnects skip this step.
			if (this.playerActivity.mFirstLoad)
				{
				this.playerActivity.refreshList(this.playerActivity.getListView());
				this.playerActivity.mFirstLoad = false;
				}
			}

		// Runs even when there was no playlist to reconcile.
		this.playerActivity.updateIndicators();
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		this.playerActivity.mServiceConnected = false;
		}
}
