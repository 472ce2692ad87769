/*
 * Applies playlist manager broadcasts to the audio activity. Loaded and expanded playlists are
 * taken from the manager's shared current playlist, given the user's saved repeat and play-order
 * modes, handed to the service and shown in the list. A failed load starts an expansion. The end
 * of an expansion, or an expansion error, hides the progress indicator, and saved broadcasts need
 * no action.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63657$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio63657 activity;
	
	public Audio63657$PlaylistManagerReceiver(Audio63657 audioactivity63657)
	{
		super();
		activity = audioactivity63657;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
		if ("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the old one. It is true when the service has none or holds an equivalent
			// playlist.
			boolean updatePlayer = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes come from preferences and are reapplied, so the user's last choice overrides
			// whatever modes the loaded playlist carried.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getShuffleMode();
			
			Playlist newPlaylist = Audio63657_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				
				// Maps the service's current track onto the new list before the adapter is rebuilt
				// from it.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				
				// Written back after loading, so the saved file carries the current modes.
				activity.savePlaylist();
				
				if (updatePlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
		        activity.updateSeekBar();

				// A paused service on this playlist gets the blinking time display, as the Paused
				// state broadcast would give.
				if ((activity.audioService != null) && activity.isPlayingCurrentPlaylist() &&
					(activity.audioService.getState() == PlayerState.Paused))
				{
					activity.startBlinking();
				}
			}
		}
		else if ("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// If no saved playlist could be loaded, it is rebuilt by expanding, which saves it.
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean updatePlayer = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getShuffleMode();
			
			Playlist newPlaylist = Audio63657_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIndicators();
				
				if (updatePlayer)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Runs even when no playlist was returned, so the indicator shown by expandPlaylist is
			// always cleared.
			activity.hideProgressIndicator();
		}
		else if ("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.dorvitor.english.Audio63657.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// The status extra is keyed without the Audio63657 segment that the action names
			// carry.
			final String errorString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			
			if (errorString != null)
			{
				// valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING is
				// handled, closing the indicator expandPlaylist showed; other errors leave the
				// screen unchanged.
				final PlaylistStatus status = PlaylistStatus.valueOf(errorString);
				
				switch (status)
				{
				case ERROR_EXPANDING:
					activity.hideProgressIndicator();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
