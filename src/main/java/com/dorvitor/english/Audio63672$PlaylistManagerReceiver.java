package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by Audio63672_PlaylistManager, which arrive through its
 * static cache rather than the intent.
 */
public class Audio63672$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio63672 activity;

	public Audio63672$PlaylistManagerReceiver(Audio63672 activ)
	{
		activity = activ;
	}
	
	/**
	 * Carries the service's playback position into a newly loaded playlist. This happens when the
	 * service holds a different playlist object with the same tracks. Its current index is kept if
	 * it points at the service's current item in the new playlist; otherwise the item is searched
	 * for first by identity, then by URI. A miss (-1) leaves the index unchanged. The player state
	 * is copied whenever the service has a playlist.
	 */
	private void mergePlaylist(Playlist playlist)
	{
		if ((activity.audioService != null) && (playlist != null))
		{
			Playlist ps = activity.audioService.getPlaylist();
			if (ps != null)
			{
				int trackIndex = -1;
	        	if (ps != activity.playlist)
	        	{
	        		// Only migrate state when the service's playlist has the same track list
	        		if (!ps.isSamePlaylist(playlist))
	        		{
	        			// Returns before setPlaylist, so the service keeps its own playlist.
	        			return;
	        		}
	            	trackIndex = ps.getCurrentIndex();
	            	if (!playlist.isValidIndex(trackIndex) || !AudioItem.isSame(playlist.getItem(trackIndex), activity.audioService.getCurrentItem()))
	            	{
	            		trackIndex = -1;
	                	AudioItem currentItem = activity.audioService.getCurrentItem();
	                	if (currentItem != null)
	                	{
	                		trackIndex = playlist.indexOf(currentItem);
	                		if (trackIndex == -1)
	                		{
	                			int pos = playlist.indexOfUri(currentItem.getUri());
	                			if (pos != -1)
	                			{
	                				trackIndex = pos;
	                			}
	                		}
	                	}
	            	}

	            	if (playlist.isValidIndex(trackIndex))
	            	{
	            		playlist.setCurrentIndex(trackIndex);
	            	}
	        	}
	        	playlist.setPlayerState(activity.audioService.getState()); 
        	}
			// Update the playlist that the service will use 
			activity.audioService.setPlaylist(playlist); 
			activity.audioService.refresh();
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        	// Decided before activity.playlist is replaced, so it compares against the playlist
        	// that was shown.
        	boolean copyToService = (activity.audioService != null);
        	if (copyToService && (activity.audioService.getPlaylist() != null))
        	{
        		// Keep the service's playlist if it is not the currently displayed one
                copyToService = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
        	}
			// Read from preferences before the swap and reapplied, so the loaded playlist takes
			// the modes saved in preferences.
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlayOrder savedPlaylistMode = activity.getShuffleMode();
            Playlist ps = Audio63672_PlaylistManager.getPlaylist();
            if (ps != null)
            {
            	activity.playlist = ps;
    			activity.playlist.setRepeatMode(savedRepeatMode);
            	activity.playlist.setPlayOrder(savedPlaylistMode);
            	mergePlaylist(activity.playlist);
            	activity.refreshListView(activity.getListView());
        		activity.updateModeIcons();
        		// Loaded playlists are saved back; the expanded branch below does not save.
        		activity.savePlaylist();
        		if (copyToService)
        		{
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
        		}

            	activity.updateSeekBar();
            	if (activity.audioService != null)
            	{
	            	if (activity.isPlaylistPlaying())
	            	{
		            	if (activity.audioService.getState() == PlayerState.Paused)
		            	{
		            		activity.startProgressBlink();
		            	}
	            	}
            	}
            }
        }
        else if ("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// A failed load falls back to a full expansion.
        	activity.expandPlaylist();
        }
        else if ("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        	boolean copyToService = (activity.audioService != null);
        	if (copyToService && (activity.audioService.getPlaylist() != null))
        	{
        		// Keep the service's playlist if it is not the currently displayed one
                copyToService = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
        	}
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlayOrder savedPlaylistMode = activity.getShuffleMode();
            Playlist ps = Audio63672_PlaylistManager.getPlaylist();
            if (ps != null)
            {
            	activity.playlist = ps;
            	activity.playlist.setRepeatMode(savedRepeatMode);
            	activity.playlist.setPlayOrder(savedPlaylistMode);
            	mergePlaylist(activity.playlist);
            	activity.refreshListView(activity.getListView());
        		activity.updateModeIcons();
        		if (copyToService)
        		{
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
        		}
            }
            // Progress is hidden even when the cache held no playlist.
            activity.hideRefreshProgress();
        }
        else if ("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        	// Nothing to do when the playlist has been saved
        }
        else if ("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
        	if (status != null)
        	{
        		// valueOf throws on an unknown status name.
        		PlaylistStatus ps = PlaylistStatus.valueOf(status);
        		switch (ps)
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
