/*
 * Runs when the audio service binds. It stores the service, redraws the playback UI and works out
 * which playlist the service and the activity share. Then it refreshes the shuffle and repeat
 * indicators. On disconnect only serviceBound is cleared, so audioService keeps its last value.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection18 implements ServiceConnection 
{
	final Audio63478 audio;
	
	AudioServiceConnection18(Audio63478 aA)
	{
		audio = aA;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		// Assumes the binder is a ServiceBinder that wraps an AudioService; any other binder
		// throws ClassCastException here.
		audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		audio.serviceBound = true;
		audio.refreshPlaybackUi();
		if(audio.audioService.getState() == PlayerState.Paused)
			audio.progressTimer.start();
		if(audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = null;
			servicePlaylist = audio.audioService.getPlaylist();
			// A non-empty service playlist wins and is adopted when it is this playlist. A null or empty
			// one is replaced by the activity's playlist.
			if(servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// If the service holds a different non-empty playlist, both sides are left as they
				// are.
				if(audio.playlist.isSamePlaylist(servicePlaylist))
				{
					audio.playlist = servicePlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume(false);
					PlaylistAdapter padapter = (PlaylistAdapter)audio.getListAdapter();
					if(padapter != null)
						padapter.setPlaylist(servicePlaylist);
				}
			} else
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			}
			// The list is rebuilt only on the first connection while initialLoad is set; later
			// reconnects skip it.
			if(audio.initialLoad != false)
			{
				audio.updateList(audio.getListView());
				audio.initialLoad = false;
			}
		}
		// The indicators refresh even when the activity has no playlist.
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.serviceBound = false;
	}
		
}
