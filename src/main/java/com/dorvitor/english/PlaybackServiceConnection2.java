/*
 * Connects the Audio63624 screen to the audio service once it binds. It stores the service, marks
 * it bound, syncs the seek bar, and starts the blinking time label if the service is paused. It
 * then reconciles the playlist between screen and service, restores the list on the first load,
 * clears bindRequested and refreshes the indicators. Disconnecting only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection
{

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        playbackActivityV2.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        playbackActivityV2.serviceBound = true;
        playbackActivityV2.updateSeekBar();
        Audio63624.isFirstLaunch();
        if(playbackActivityV2.audioService.getState() == PlayerState.Paused)
            playbackActivityV2.startBlinking();
        if(playbackActivityV2.playlist != null && playbackActivityV2.audioService != null)
        {
            Playlist servicePlaylist = playbackActivityV2.audioService.getPlaylist();
            PlaylistAdapter playlistadapter;
            // A non-empty playlist in the service wins: the screen adopts it and repoints the
            // adapter, but only when it is the same playlist. Otherwise the screen's own playlist is handed to
            // the service.
            if(servicePlaylist != null && servicePlaylist.size() != 0)
            {
                // A non-empty service playlist that differs from the screen's is neither adopted
                // nor replaced.
                if(playbackActivityV2.playlist.isSamePlaylist(servicePlaylist))
                {
                    playbackActivityV2.playlist = servicePlaylist;
                    // Both branches call refresh and then setAutoResume(false) once service and
                    // screen share one playlist.
                    playbackActivityV2.audioService.refresh();
                    playbackActivityV2.audioService.setAutoResume(false);
                    Audio63624.isFirstLaunch();
                    playlistadapter = (PlaylistAdapter)playbackActivityV2.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(servicePlaylist);
                }
            } else
            {
                playbackActivityV2.audioService.setPlaylist(playbackActivityV2.playlist);
                playbackActivityV2.audioService.refresh();
                playbackActivityV2.audioService.setAutoResume(false);
            }
            Audio63624.isFirstLaunch();
            // List and scroll position are restored only when initialLoad is set.
            if(playbackActivityV2.initialLoad)
            {
                playbackActivityV2.updateListAdapter(playbackActivityV2.getListView());
                playbackActivityV2.initialLoad = false;
            }
        }
        // Cleared on every connect, whichever playlist branch ran.
        playbackActivityV2.bindRequested = false;
        playbackActivityV2.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // audioService keeps its old reference here, so checks for audioService != null still pass
        // after a disconnect.
        playbackActivityV2.serviceBound = false;
    }

    PlaybackServiceConnection2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
