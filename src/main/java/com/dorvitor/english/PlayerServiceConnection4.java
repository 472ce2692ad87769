/*
 * Wires the activity to the player service once it binds. It stores the service, refreshes the
 * seek bar and state, and then reconciles the activity's playlist with the one the service holds.
 * A non-empty service playlist replaces the activity's own when the two match, while a null or
 * empty one is replaced by the activity's list. The list adapter is rebuilt once if an initial
 * load is pending, and the controls are refreshed last.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4 implements ServiceConnection
{
    final Audio63638 activity;

    PlayerServiceConnection4(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
        activity.audioService = ((AudioService)((ServiceBinder)paramIBinder).getService());
        // onServiceDisconnected clears this flag but leaves audioService set.
        activity.serviceBound = true;
        activity.updateSeekBar();
        activity.updateState();
        // Shows the paused display right after binding, so a player that is already paused does
        // not look stopped.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.showPausedState();
        if ((activity.playlist != null) && (activity.audioService != null))
        {
            Playlist localPlaylist = activity.audioService.getPlaylist();
            // A non-empty service list replaces this activity's list only when isSamePlaylist
            // agrees. If it does not, neither list changes.
            if ((localPlaylist != null) && (localPlaylist.size() != 0))
            {
                if (activity.playlist.isSamePlaylist(localPlaylist))
                {
                    // The activity and its adapter switch to the service's instance, so both read
                    // the same object the service plays from.
                    activity.playlist = localPlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
                    activity.isAutoResumeEnabled();
                    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (localPlaylistAdapter != null)
                        localPlaylistAdapter.setPlaylist(localPlaylist);
                }
            }
            else
            {
                // A missing or empty service list gets this activity's list, and auto-resume is
                // set from the activity's setting.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
            }
            activity.isAutoResumeEnabled();
            // The flag is cleared after the adapter update, so the list is rebuilt at most once
            // each time the flag is set.
            if (activity.needsInitialLoad)
            {
                activity.updateListAdapter(activity.getListView());
                activity.needsInitialLoad = false;
            }
        }
        activity.refreshControls();
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
        activity.serviceBound = false;
    }
}
