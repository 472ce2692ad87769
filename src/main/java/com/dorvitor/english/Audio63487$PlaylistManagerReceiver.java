/*
 * Handles the playlist manager's broadcasts for the Audio63487 screen. A loaded or expanded
 * playlist is read from the manager's static current playlist and given the modes stored in
 * preferences. It then becomes the activity's playlist, goes to the audio service and is shown in
 * the list and mode indicators. A failed load starts an expansion, and an expand error only hides
 * the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the UI when the playlist manager has loaded, expanded or saved the playlist, or failed to.
 */
public class Audio63487$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose playlist and views each broadcast updates.
	 */
	final Audio63487 activity;

	public Audio63487$PlaylistManagerReceiver(Audio63487 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Worked out before the activity's playlist is replaced, so it compares against the
			// old list: the service is told of the new list only if it has no playlist or is
			// playing this screen's list.
			boolean notifyAudioService = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Get new playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			// The stored shuffle and repeat modes override whatever modes the loaded list carried.
			PlayOrder shuffleMode = activity.getShuffleMode();
			// The intent carries no playlist; the manager's static current playlist holds the
			// result.
			Playlist newList = Audio63487_PlaylistManager.getCurrentPlaylist();

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);

				activity.updateServicePlaylist(activity.playlist);

				// Update list adapter so it displays track now playing with correct highlighting.
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIndicators();

				// Writes the loaded list back out, now with the overridden modes.
				activity.savePlaylist();

				if (notifyAudioService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// Re-reads position and duration now that the service may hold the new list.
				activity.updateSeekBar();

				// A paused track of this playlist gets its time blink started again after the
				// reload.
				if (activity.audioService != null && activity.isPlayingThisPlaylist())
				{
					if (activity.audioService.getState() == PlayerState.Paused)
					{
						activity.startProgressBlink();
					}
				}
			}
		}
		else if ("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved playlist could be loaded; expand the default playlist.
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same decision as for a loaded list, also taken before the playlist is replaced.
			boolean notifyAudioService = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Get new playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newList = Audio63487_PlaylistManager.getCurrentPlaylist();

			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);

				activity.updateServicePlaylist(activity.playlist);

				// Update list adapter so it displays track now playing with correct highlighting.
				activity.refreshListAdapter(activity.getListView());
				activity.updateModeIndicators();

				// No savePlaylist call here, because expandPlaylist asks the manager to save after
				// expanding.
				if (notifyAudioService)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// The spinner is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		}
		else if ("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to update after saving.
		}
		else if ("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

			if (statusName != null)
			{
				// Throws if the name is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status)
				{
				// Only an expansion failure matters here, to stop the spinner that expandPlaylist
				// started.
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
