package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the activity to the player service and reconciles their playlists.
 */
final class PlaybackServiceConnection20 implements ServiceConnection {
	final AudioPlaybackActivityAlt activity;

	PlaybackServiceConnection20(AudioPlaybackActivityAlt paramAudioPlaybackActivityAlt) {
		this.activity = paramAudioPlaybackActivityAlt;
	}

	@Override
	public final void onServiceConnected(ComponentName paramComponentName,
			IBinder paramIBinder) {
		// The binder is cast to ServiceBinder, so this works only with a binder of that type.
		this.activity.audioService = ((AudioService) ((ServiceBinder) paramIBinder).getService());
		this.activity.serviceConnected = true;
		this.activity.updateSeekBar();
		AudioPlaybackActivityAlt localAudioPlaybackActivityAlt = activity;
		AudioPlaybackActivityAlt.access$3900();
		// A service that is already paused triggers access$6400 right after connecting.
		if (activity.audioService.getState() == PlayerState.Paused)
			AudioPlaybackActivityAlt.access$6400(activity);
		Playlist localPlaylist;
		PlaylistAdapter localPlaylistAdapter;
		if ((activity.playlist != null)
				&& (activity.audioService != null)) {
			localPlaylist = activity.audioService.getPlaylist();
			// A service with no playlist, or an empty one, takes the activity's playlist and
			// settings.
			if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				AudioService localAudioService = activity.audioService;
				AudioPlaybackActivityAlt localAudioPlaybackActivityAlt5 = activity;
				localAudioService
						.applySettings(AudioPlaybackActivityAlt.access$4600());
			} else if (activity.playlist.matches(localPlaylist)) {
				activity.playlist = localPlaylist;
				activity.audioService.refresh();
				AudioService localAudioService = activity.audioService;
				AudioPlaybackActivityAlt localAudioPlaybackActivityAlt3 = activity;
				localAudioService
						.applySettings(AudioPlaybackActivityAlt.access$4600());
				AudioPlaybackActivityAlt localAudioPlaybackActivityAlt2 = activity;
				AudioPlaybackActivityAlt.access$4600();
				localPlaylistAdapter = (PlaylistAdapter) activity
						.getListAdapter();
				if (localPlaylistAdapter != null)
					localPlaylistAdapter.setPlaylist(localPlaylist);
			}
			AudioPlaybackActivityAlt localAudioPlaybackActivityAlt1 = activity;
			AudioPlaybackActivityAlt.access$4600();
			// access$7200 runs before access$7300 only when a playlist sync was requested.
			if (activity.needsPlaylistSync) {
				AudioPlaybackActivityAlt.access$7200(activity);
				AudioPlaybackActivityAlt.access$7300(activity);
			}
		}
		AudioPlaybackActivityAlt.access$6700(activity);
	}

	/**
	 * Only serviceConnected is cleared. The audioService reference keeps its last value.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName paramComponentName) {
		activity.serviceConnected = false;
	}
}
