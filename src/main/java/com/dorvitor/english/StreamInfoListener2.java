package com.dorvitor.english;

/**
 * Receives a live stream's station info from RemoteTrackInfoTask, on the UI thread. When the status
 * page can't be had, the info is StreamInfo.empty(), which the callbacks compare by identity.
 */
public interface StreamInfoListener2
{
	void onStreamInfo( StreamInfo info );
}
