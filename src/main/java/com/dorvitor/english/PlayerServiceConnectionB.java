package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionB implements ServiceConnection {
  final Audio63639 activity;

  PlayerServiceConnectionB(Audio63639 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    // Assumes a same-process ServiceBinder; any other binder fails the cast.
    activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
    activity.serviceConnected = true;
    activity.updateSeekBar();
    activity.updateState();

    // 如果当前是暂停状态
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.showPausedState();
    }

    // 同步播放列表
    if (activity.playlist != null && activity.audioService != null) {
      Playlist serviceList = activity.audioService.getPlaylist();

      // A non-empty service list is adopted only when isSamePlaylist agrees. Otherwise both lists
      // stay as they are.
      if (serviceList != null && serviceList.size() != 0) {
        // 服务有播放列表
        if (activity.playlist.isSamePlaylist(serviceList)) {
          // The service's list replaces this activity's list, and the adapter is pointed at the
          // same list.
          activity.playlist = serviceList;
          activity.audioService.refresh();
          activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
          activity.isAutoResumeEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
      } else {
        // 服务无列表，使用当前列表
        activity.audioService.setPlaylist(activity.playlist);
        // The service had no list or an empty one, so it takes this activity's list.
        activity.audioService.refresh();
        activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
      }

      activity.isAutoResumeEnabled();

      // 如果需要初始同步
      if (activity.needsInitialSync) {
        // Playlist is restored before the list position.
        activity.updateList(activity.getListView());
        activity.needsInitialSync = false;
      }
    }

    activity.updateModeIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService keeps its last value.
    activity.serviceConnected = false;
  }
}
