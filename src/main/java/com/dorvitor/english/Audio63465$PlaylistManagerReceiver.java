/*
 * Applies the results of the Audio63465_PlaylistManager service to the Audio63465 screen. The new
 * playlist is read from the manager's static getCurrentPlaylist, not from the intent. Each success
 * branch gives it the user's repeat and shuffle settings, stores it in activity.playlist, and
 * pushes it to the playback service and the list adapter. A load that found nothing starts an
 * expansion, and an expansion or an expansion error hides the refresh spinner. The activity
 * registers this receiver in onStart and removes it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63465$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63465 activity;

    public Audio63465$PlaylistManagerReceiver(
            Audio63465 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Check whether the service was playing the same playlist before
            // replacing it
            Playlist newPlaylist = null;
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the old one. It is also true when the service is bound but holds no list, and
            // false when the service is not bound, which keeps the later audioService calls from
            // running on null.
            boolean wasPlayingSamePlaylist =
                    (activity.audioService != null
                    && (activity.audioService.getPlaylist()
                    == null
                    || activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist)));

            // The modes come from the shared preferences before the swap and are then set on the
            // loaded list, so the list always takes the current preference values in place of
            // whatever it carried.
            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();
            // Returns null when the manager holds no list, and then nothing on the screen changes.
            newPlaylist = Audio63465_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(shuffle);

                // syncServicePlaylist runs after activity.playlist is set, and its identity check
                // relies on that order.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the load path saves here; the expand request carries SAVE_AFTER_EXPANDING
                // instead.
                activity.savePlaylist();

                // Setting the list again and refreshing covers a service that held no list or an
                // equal one; syncServicePlaylist may already have done the same.
                if (wasPlayingSamePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();

                // If the service is paused on this playlist, the time display is set blinking
                // again, matching the Paused broadcast handling.
                if (activity.audioService != null && activity.isPlayingPlaylist()) {
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                    }
                }
            }
        }
        else if ("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored list was usable, so expandPlaylist rebuilds it from the resource arrays
            // and shows the refresh spinner.
            activity.expandPlaylist();
        }
        else if ("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Check whether the service was playing the same playlist before
            // replacing it
            Playlist newPlaylist = null;
            // Same check as in the load branch, taken before the list is replaced.
            boolean wasPlayingSamePlaylist =
                    (activity.audioService != null
                    && (activity.audioService.getPlaylist()
                    == null
                    || activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist)));

            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();
            newPlaylist = Audio63465_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(shuffle);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (wasPlayingSamePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // Runs even when the manager returned no list, so the spinner that expandPlaylist
            // showed is cleared either way.
            activity.hideRefreshProgress();
        }
        else if ("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

            // A missing status extra leaves the screen unchanged.
            if (error != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(error);

                switch (status) {
                    // Only a failed expansion is handled, to clear the spinner that expandPlaylist
                    // started; other statuses are ignored.
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
