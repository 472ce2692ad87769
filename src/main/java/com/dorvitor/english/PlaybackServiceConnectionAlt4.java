package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and reconciles the activity's playlist with the service's playlist on
 * every connect.
 */
final class PlaybackServiceConnectionAlt4 implements ServiceConnection
{
	final Audio63466 audio;

	PlaybackServiceConnectionAlt4(final Audio63466 a)
	{
		audio = a;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
	   // The binder must be a ServiceBinder of AudioService; any other binder fails this cast with
	   // a ClassCastException.
	   audio.audioService = (AudioService) ((ServiceBinder) service).getService();
	   audio.serviceBound = true;	   	   
	   audio.updateSeekBar();
	   
	   // Restores the paused display when reconnecting to a service that was left paused.
	   if (audio.audioService.getState() == PlayerState.Paused) {		   		
		   audio.timeBlinker.start(); 		   
	   }
	   
	   // With no local playlist nothing is synced, but the play/pause button is still updated at
	   // the end.
	   if (audio.playlist != null && 
		   audio.audioService != null) {
		   
		   // get the service's current playlist
		   final Playlist remote = audio.audioService.getPlaylist();
		   // A null or empty remote playlist counts as empty, so the local playlist is pushed to
		   // the service instead.
		   if (remote != null && remote.size() != 0) {

	   		   // first check if playlist has been altered elsewhere,
			   // new version will override local version
	   		   if (audio.playlist.isSamePlaylist(remote)) {		   			   
	   				   			   
		   		   // update to the new version of the remote playlist state
		   		   audio.playlist = remote;		   		   
		   		   audio.audioService.refresh();

		   		   // tell the service to save a copy of it
		   		   audio.audioService.setAutoResume(false);
		   		   
		   		   // tell the list adapter to use it
		   		   final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
		   		   if (adapter != null) {
			   			   adapter.setPlaylist(remote);
		   		   }
			   }
		   } else {
			   // the service is empty so get it to start using
			   // the current playlist
			   audio.audioService.setPlaylist(audio.playlist);
			   audio.audioService.refresh();
			   
			   // tell the service to save a copy of our current playlist
			   audio.audioService.setAutoResume(false);
		   }

		   // on a fresh launch the list is shown again, so the first track may start
		   if (audio.needsInitialSync) {
			   audio.updateListAdapter(audio.getListView());
			   audio.needsInitialSync = false;
		   }
	   }
	   
	   // Runs on every connect, whether or not a playlist was synced.
	   audio.updateShuffleIndicator(audio.getPlaylistMode()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}		
	
	@Override
	public final void onServiceDisconnected(ComponentName arg0) 
	{
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceBound = false;
	}		
}
