package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notification from the PlaylistManagerService when the state of the playlist
 * has changed in some way.
 */
public class Audio63501$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio63501 activity;
	
	public Audio63501$PlaylistManagerReceiver (Audio63501 activity)
	{
		super ();
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		/* handle the intent action */
		String action = intent.getAction ();
		
		if ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
		{
			/* see if audio is playing the stale playlist */
			boolean wasPlaying = false;
			
			// Computed before activity.playlist is replaced, because it compares the service's
			// list with the old one. A service with no playlist also counts, so it receives the
			// new list below.
			if (activity.audioService != null)
			{
				if (activity.audioService.getPlaylist () != null)
				{
					if (activity.audioService.getPlaylist ().isSamePlaylist (activity.playlist))
						wasPlaying = true;
				}
				else
					wasPlaying = true;
			}
			
			/* get the modes that were active */
			RepeatMode repeatMode = activity.getRepeatMode ();
			// Modes are read before the swap, so the loaded list takes on the user's current
			// shuffle and repeat settings.
			PlayOrder shuffleMode = activity.getShuffleMode ();
			
			/* see if we can grab the playlist object */
			Playlist newList = Audio63501_PlaylistManager.getCurrentPlaylist ();
			
			/* set the local playlist pointer and set the modes */
			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode (repeatMode);
				activity.playlist.setPlayOrder (shuffleMode);
				
				/* hand the new playlist to the service if it refers to it */
				activity.syncServicePlaylist (activity.playlist);
				
				activity.refreshListAdapter (activity.getListView ());
				
				/* update the shuffle indicator to show its state */
				activity.updateShuffleIndicator (activity.getShuffleMode ());
				
				/* update the repeat indicator to show its state */
				activity.updateRepeatIndicator (activity.getRepeatMode ());
				
				/* the playlist exists now, so save its state */
				activity.savePlaylistFile ();
				
				/* based on previous play state in the audio service,
				 * see if the instance playlist should be synchronized
				 * with the audio service
				 */
				if (wasPlaying)
				{
					// wasPlaying can only be true if audioService was non-null when it was
					// computed.
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.refresh ();
				}

				/* update the seek bar view to reflect the current state */
				activity.updateSeekBar ();

				/* blink the time display if playback is paused */
				if (activity.audioService != null && activity.isPlayingThisPlaylist ())
				{
					// Only this LOADED path restarts blinking for a paused service; the EXPANDED
					// path does not.
					if (activity.audioService.getState () == PlayerState.Paused)
					{
						if (activity.timeBlinker != null)
							activity.timeBlinker.start ();
					}
				}
			}
		}
		else if ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
		{
			/* no saved playlist; expand a new one */
			activity.expandPlaylist ();
		}
		else if ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
		{
		}
		else if ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
		{
			/* see if audio is playing the stale playlist */
			boolean wasPlaying = false;
			
			// Same order as PLAYLIST_LOADED, but nothing is saved here, since EXPAND requests ask
			// the manager to save after expanding. The spinner below is hidden even when no new
			// list is available.
			if (activity.audioService != null)
			{
				if (activity.audioService.getPlaylist () != null)
				{
					if (activity.audioService.getPlaylist ().isSamePlaylist (activity.playlist))
						wasPlaying = true;
				}
				else
					wasPlaying = true;
			}
			
			/* get the modes that were active */
			RepeatMode repeatMode = activity.getRepeatMode ();
			PlayOrder shuffleMode = activity.getShuffleMode ();
			
			/* see if we can grab the playlist object */
			Playlist newList = Audio63501_PlaylistManager.getCurrentPlaylist ();
			
			/* set the local playlist pointer and set the modes */
			if (newList != null)
			{
				activity.playlist = newList;
				activity.playlist.setRepeatMode (repeatMode);
				activity.playlist.setPlayOrder (shuffleMode);
				
				/* this playlist has been expanded, so hand it to the service if it refers to it */
				activity.syncServicePlaylist (activity.playlist);
				
				activity.refreshListAdapter (activity.getListView ());
				
				/* update the shuffle indicator to show its state */
				activity.updateShuffleIndicator (activity.getShuffleMode ());
				
				/* update the repeat indicator to show its state */
				activity.updateRepeatIndicator (activity.getRepeatMode ());

				/* based on previous play state in the audio service,
				 * see if the instance playlist should be synchronized
				 * with the audio service
				 */
				if (wasPlaying)
				{
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.refresh ();
				}
			}
			
			/* stop the refresh spinner */
			activity.hideRefreshSpinner ();
		}
		else if ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.ERROR".equals (action))
		{
			/* get the status */
			String statusName = intent.getStringExtra ("com.dorvitor.english.PlaylistManager.extra.STATUS");
			
			if (statusName != null)
			{
				// A status name outside PlaylistStatus makes valueOf throw. Only ERROR_EXPANDING
				// changes the UI, by stopping the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf (statusName);
				
				switch (status)
				{
				case ERROR_EXPANDING:
					/* stop the refresh spinner */
					activity.hideRefreshSpinner ();
					break;

				default:
					break;
				}
			}
		}
	}
}
