package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio Play service connection.
 */
final class AudioServiceConnection6 implements ServiceConnection 
{
	/** Parent audio instance. */
	private final Audio63651 audio;
	
	/**
	 * Creates a new AudioServiceConnection instance.
	 * @param audio Parent audio instance.
	 */
	AudioServiceConnection6(final Audio63651 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * @see ServiceConnection#onServiceConnected(ComponentName, IBinder)
	 */
	@Override
	public void onServiceConnected(final ComponentName className, final IBinder service) 
	{		
		// Save reference to service
		final ServiceBinder binder = (ServiceBinder)service;
		// Assumes the service returns a ServiceBinder. Any other binder throws ClassCastException.
		audio.audioService = (AudioService)binder.getService();
		
		// Bound is set before the seek bar and state sync read the service.
		audio.bound = true;
		audio.updateSeekBar();
		Audio63651.syncState();
		
		// Update the connect button when the player is paused
		if (audio.audioService.getState() == PlayerState.Paused)
		audio.startBlinking();
		
		// Check for a playlist object	
		if ((audio.playlist != null) && (audio.audioService != null))
		{
			// Get the service's playlist
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			// Service list is empty - send the loaded playlist to the service
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) 
			{		
				// Set the service playlist
				audio.audioService.setPlaylist(audio.playlist);
				
				// Preferences load after the playlist is handed over, then the activity's play
				// mode overrides them.
				audio.audioService.refresh();
				
				// Set player preferences
		    	audio.audioService.setAutoResume(Audio63651.isAutoResumeEnabled());
			}
			
			// Service list equals loaded playlist
			else if (audio.playlist.isSamePlaylist(servicePlaylist))
			{
				// Save service playlist in audio
				audio.playlist = servicePlaylist;

				// The service's instance is adopted, so the activity, service and adapter share
				// one Playlist. If the service holds a different non-empty list, neither branch
				// runs and the service keeps it.
				audio.audioService.refresh();
				
				// Set player preferences
		    	audio.audioService.setAutoResume(Audio63651.isAutoResumeEnabled());
		    	Audio63651.isAutoResumeEnabled();
				
				// Update playlist display
				final PlaylistAdapter listAdapter = (PlaylistAdapter)audio.getListAdapter();
				
				if (listAdapter != null)
				listAdapter.setPlaylist(servicePlaylist);
			}
			
		    Audio63651.isAutoResumeEnabled();	
		    
		    // Start to cache the current playlist if this is the first start
		    if (audio.firstStart)
		    {
		    	// Only on first start, and only with a playlist present, does caching start and
		    	// the observer register.
		    	audio.updateListAdapter(audio.getListView());
		    	audio.firstStart = false;
		    }
		}    	  
		
		// The ad view updates whether or not a playlist exists.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	/**
	 * @see ServiceConnection#onServiceDisconnected(ComponentName)
	 */
	@Override
	public void onServiceDisconnected(final ComponentName className)
	{
		// Only the bound flag is cleared; audioService keeps its reference.
		audio.bound = false;
	}
}
