/*
 * Reacts to the playlist manager service's broadcasts for this screen. A loaded or expanded
 * playlist is read from Audio63498_PlaylistManager's static current-playlist slot. It receives the
 * repeat and shuffle modes stored in preferences, is synced with the audio service and is shown in
 * the list. A failed load starts an expansion. A finished expansion, or an ERROR_EXPANDING status,
 * hides the refresh spinner. The static slot is state shared with the activity: expandPlaylist and
 * savePlaylist write to the same slot that this receiver reads.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63498$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63498 activity;

    public Audio63498$PlaylistManagerReceiver(Audio63498 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag starts true and is cleared when there is no service, or when the service holds
        // a playlist that differs from this screen's. A playlist another screen is playing is then
        // not replaced.
        boolean attachToService = true;
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||. Attaching is refused when the service is missing, or when
            // its playlist is non-null and not the same as activity.playlist. A service with no
            // playlist gets attached. The comparison uses the playlist held before the assignment
            // below.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                attachToService = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            // The manager hands the playlist over through this static slot rather than the intent.
            // If the slot is null, the branch skips the update entirely.
            Playlist playlist = Audio63498_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Before the list redraws, the new copy takes over the current index and player
                // state from whatever the service is playing.
                Audio63498.syncServicePlaylist(activity, activity.playlist);
                Audio63498.refreshList(activity, activity.getListView());
                Audio63498.refreshModeIndicators(activity);
                // Only the loaded case saves here; the expand request in expandPlaylist already
                // asks the manager to save after expanding.
                activity.savePlaylist();
                if (attachToService) {
                    // attachToService being true implies that audioService was non-null when the
                    // flag was decided.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.refreshPlaybackControls();
                // refreshPlaybackControls does not start the blinking, so a paused service needs it
                // started here.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    Audio63498.startBlinking(activity);
                }
            }
        } else if ("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Rebuilding from resources spins the refresh indicator until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status comes back.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                attachToService = false;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist playlist = Audio63498_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                Audio63498.syncServicePlaylist(activity, activity.playlist);
                Audio63498.refreshList(activity, activity.getListView());
                Audio63498.refreshModeIndicators(activity);
                if (attachToService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the slot held no playlist.
            activity.hideProgressIndicator();
        } else if (!"com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect; other statuses leave the spinner running.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
