/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist is taken from
 * Audio63624_PlaylistManager's static current playlist and given the user's latest shuffle and
 * repeat modes. It is then synced into the audio service and shown in the list. A load that
 * produced nothing triggers an expansion, and an expansion error hides the refresh progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63624$PlaylistManagerReceiver
	extends BroadcastReceiver
{
	final Audio63624 activity;
	
	public Audio63624$PlaylistManagerReceiver(Audio63624 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so it compares the service's list
			// with the previous playlist. It is true when the service has no playlist or holds
			// that same one.
			boolean startIfServiceIdle = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			// Get playlist attributes that might have been changed before this playlist is fully loaded.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			
			Playlist playlist = Audio63624_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				
				// Runs before the adapter update, so the current index carried over from the
				// service is already set when the list is redrawn.
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());

				activity.updateIndicators();
				
				// Save the playlist again in case it changed while it was being loaded.
				activity.savePlaylist();
				
				if (startIfServiceIdle)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// Update the seek bar and play/pause buttons.
				activity.updateSeekBar();
				
				// Restores the paused blink for the newly installed playlist, since updateSeekBar
				// only sets the buttons.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
				{
					activity.startBlinking();
				}
			}
		}
		else if ("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			/*
			 * The playlist manager did not load a playlist.
			 * Expand the playlist.
			 */
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same installation as PLAYLIST_LOADED but without savePlaylist, because the EXPAND
			// request already asks the manager to save after expanding.
			boolean startIfServiceIdle = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			// Get playlist attributes that might have been changed before this playlist is fully loaded.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			
			Playlist playlist = Audio63624_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());

				activity.updateIndicators();
				
				if (startIfServiceIdle)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Runs even when no playlist came back, so the progress started by expandPlaylist
			// always ends here.
			activity.hideRefreshProgress();
		}
		else if ("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.dorvitor.english.Audio63624.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws for a name that is not a PlaylistStatus. Only ERROR_EXPANDING
				// changes the screen.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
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
