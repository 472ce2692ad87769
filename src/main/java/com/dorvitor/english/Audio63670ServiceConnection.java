package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio63670 to AudioService: hands the service the screen's playlist, or takes
 * the service's one when it is the same playlist.
 */
final class Audio63670ServiceConnection implements ServiceConnection {

    final Audio63670 activity;

    Audio63670ServiceConnection(Audio63670 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        if (activity.audioService.isPaused()) {
            activity.blinker.start();
        }
        if (activity.playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
                ((PlaylistAdapter) activity.getListAdapter()).setPlaylist(servicePlaylist);
            }
            if (activity.needsInitialSync) {
                activity.updateListAdapter();
            }
        }
        activity.updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }

}
