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
		audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		audio.serviceBound = true;
		audio.refreshPlaybackUi();
		audio.clearProgress();
		if(audio.audioService.getPlayerState() == PlayerState.Paused)
			audio.showPausedState();
		if(audio.playlist != null && audio.audioService != null)
		{
			Playlist servicePlaylist = null;
			servicePlaylist = audio.audioService.getPlaylist();
			// A non-empty service playlist wins and is adopted when it differs. A null or empty
			// one is replaced by the activity's playlist.
			if(servicePlaylist != null && servicePlaylist.size() != 0)
			{
				if(audio.playlist.differsFrom(servicePlaylist))
				{
					audio.playlist = servicePlaylist;
					// After either playlist change the queue is reloaded and the play mode is
					// applied again.
					audio.audioService.reloadQueue();
					audio.audioService.setPlayMode(audio.getPlayMode());
					audio.getPlayMode();
					PlaylistAdapter padapter = (PlaylistAdapter)audio.getListAdapter();
					if(padapter != null)
						padapter.setPlaylist(servicePlaylist);
				}
			} else
			{
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.reloadQueue();
				audio.audioService.setPlayMode(audio.getPlayMode());
			}
			audio.getPlayMode();
			// List and playback positions are restored only on the initial load.
			if(audio.initialLoad != false)
			{
				audio.restoreListPosition();
				audio.restorePlaybackPosition();
			}
		}
		audio.updateServiceUi();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		// Only the bound flag is cleared, and audioService keeps its last reference.
		audio.serviceBound = false;
	}
		
}
