/*
 * Binds the player activity to AudioService and reconciles the activity's playlist with the one
 * the service already holds. On connect it stores the service, marks it bound, refreshes the seek
 * bar, and then syncs the playlist. It binds the list on the first connection only, and always
 * updates the shuffle and repeat indicators. On disconnect only serviceBound is cleared, and
 * audioService keeps its last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection21
    implements ServiceConnection
{
    final Audio63490 activity;

    AudioServiceConnection21(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        // The binder must be a ServiceBinder; any other binder type makes this cast throw
        // ClassCastException.
        activity.audioService = (AudioService)((ServiceBinder)paramIBinder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        // Only the Paused state stops blinking here; every other state leaves blinking as it was.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.stopBlinking();
        if ((activity.playlist != null) && (activity.audioService != null))
        {
            Playlist localPlaylist = activity.audioService.getPlaylist();
            // A null playlist and one of size 0 are treated alike: the service takes the
            // activity's playlist.
            if ((localPlaylist == null) || (localPlaylist.size() == 0))
            {
                // The service has nothing loaded yet, so hand it this activity's playlist
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService localAudioService = activity.audioService;
                // Auto-resume is switched off in both branches that hand over or adopt a playlist;
                // when the playlists differ and the service's is non-empty, nothing is exchanged.
                localAudioService.setAutoResume(false);
            }
            else     if (activity.playlist.isSamePlaylist(localPlaylist))
            {
                // For an equal playlist the activity adopts the service's instance, and the
                // adapter is repointed to it, so all three share one object.
                activity.playlist = localPlaylist;
                activity.audioService.refresh();
                AudioService localAudioService2 = activity.audioService;
                localAudioService2.setAutoResume(false);
                PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)activity.getListAdapter();
                if (localPlaylistAdapter != null)
                    localPlaylistAdapter.setPlaylist(localPlaylist);
            }
            // firstLoad limits list binding to the first connection that has a playlist; later
            // reconnects skip it.
            if (this.activity.firstLoad)
            {
                this.activity.bindPlaylist(this.activity.getListView());
                this.activity.firstLoad = false;
            }
        }
        // The indicators are updated on every connect, even when the activity has no playlist.
        this.activity.updateShuffleIndicator(this.activity.getPlayOrder());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
        activity.serviceBound = false;
    }
}
