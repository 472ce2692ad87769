/*
 * Reacts to the playlist manager's broadcasts by installing the playlist it loaded or expanded in
 * the screen, redrawing the list and mode indicators, and handing that playlist to the audio
 * service when the service holds the same playlist or none. A failed load triggers a request to
 * expand the playlist, and a finished or failed expansion hides the refresh progress. The new
 * playlist is read from the manager's static current playlist and not from the broadcast, and the
 * stored repeat and shuffle modes are applied to it before it is attached.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63645$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Screen that receives the playlist; it is set once in the constructor.
     */
    final Audio63645 activity;
    
    public Audio63645$PlaylistManagerReceiver(Audio63645 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String messageType = intent.getAction();
        
        // updateService is worked out before activity.playlist is replaced, so it compares the
        // service's playlist with the screen's old one and not the new one.
        if ("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(messageType))
        {
            // The playlist has been loaded
            boolean updateService = (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // The modes come from the stored preferences and not from the loaded playlist, so the
            // user's current choice overrides whatever the saved file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist tmpPlaylist = Audio63645_PlaylistManager.getCurrentPlaylist();
            if (tmpPlaylist != null)
            {
                activity.playlist = tmpPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                // attachPlaylist moves the service's current track index and player state onto the
                // new object when both describe the same playlist.
                Audio63645.attachPlaylist(activity, activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                
                // Only the loaded case saves here; expandPlaylist already asks the manager to save
                // after expanding.
                activity.savePlaylist();
                
                // The service gets the new object only when it held the same playlist or none, so
                // a service playing a different playlist keeps it.
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.updateSeekBar();
                
                if (activity.audioService != null &&
                        activity.isPlayingCurrentPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused)
                {
                    // A paused service gets its blinker restarted, because the new list and seek
                    // bar were drawn from scratch.
                    if (activity.timeBlinker != null)
                        activity.timeBlinker.start();
                }
            }
        }
        else if ("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(messageType))
        {
            // A playlist was not loaded, so instruct the PlaylistManager
            // to expand a playlist
            activity.expandPlaylist();
        }
        else if ("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(messageType))
        {
            // As with a load, this test runs before the screen's playlist is replaced.
            boolean updateService = (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            // If the manager holds no playlist, the screen keeps its old one, but the progress is
            // still hidden below because the expansion has ended either way.
            Playlist tmpPlaylist = Audio63645_PlaylistManager.getCurrentPlaylist();
            if (tmpPlaylist != null)
            {
                activity.playlist = tmpPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                Audio63645.attachPlaylist(activity, activity.playlist);

                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The expand task has notified us that it's finished, so clear
            // the progress
            activity.hideRefreshAction();
        }
        else if ("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(messageType))
        {
            // Nothing to do when the playlist has been saved
        }
        else if ("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.ERROR".equals(messageType))
        {
            // Only an expansion failure is acted on; a missing status or any other status leaves
            // the progress as it is. A status name that is not a PlaylistStatus constant makes
            // valueOf throw.
            String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        // The playlist expansion failed, so clear the progress
                        activity.hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
