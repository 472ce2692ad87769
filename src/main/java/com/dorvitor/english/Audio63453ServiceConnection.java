package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63453 to AudioService. The cast assumes the binder is a ServiceBinder.
 */
final class Audio63453ServiceConnection implements ServiceConnection
{
	final Audio63453 activity;

	Audio63453ServiceConnection( Audio63453 activity )
	{
		this.activity = activity;
	}
	
	// called when the connection with the service is established
	@Override
	public void onServiceConnected( ComponentName name, IBinder service )
	{
		// retrieve the AudioService instance from the Binder object
		activity.audioService = (AudioService) ( ( ServiceBinder ) service ).getService();

		// indicate that the service is now bound
		activity.serviceBound = true;
			
		// update UI for service connection
		activity.updateSeekBar();

		if ( activity.audioService.getState() == PlayerState.Paused )
		{
			activity.stopProgressUpdates();
		}

		// if the service has no playlist yet, assign the activity-level playlist to it;
		// otherwise adopt the service playlist instance when it is the same playlist
		if ( activity.playlist != null &&
			 activity.audioService != null )
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			// A null or empty service playlist both count as none. The service then takes the
			// activity playlist and plays the current track.
			if ( servicePlaylist == null || servicePlaylist.size() == 0 )
			{
				activity.audioService.setPlaylist( activity.playlist );
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}
			else if ( activity.playlist.isSamePlaylist( servicePlaylist ) )
			{
				// reference the service playlist instance and update the list adapter
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
				PlaylistAdapter adapter = ( (PlaylistAdapter) activity.getListAdapter() );

				if ( adapter != null )
				{
					adapter.setPlaylist( servicePlaylist );
				}
			}


			// The screen's auto-play check waits for the playlist sync above and runs only while
			// initialLoad is set.
			if ( activity.initialLoad )
			{
				activity.updateListView(activity.getListView());
				activity.initialLoad = false;
			}
		}

		activity.updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		// Only the flag is cleared. audioService keeps its last reference.
		activity.serviceBound = false;
	}
	
}
