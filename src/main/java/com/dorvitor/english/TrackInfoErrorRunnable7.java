/*
 * Fallback for a failed track-info load: it closes dialog 3, drops the pending item and loader,
 * and opens dialog 2 with only the track's title and comment, leaving every other field blank.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable7 implements Runnable
{
    final Audio63638 activity;
    final AudioItem item;

    TrackInfoErrorRunnable7(Audio63638 paramActivity, AudioItem paramAudioItem)
    {
        activity = paramActivity;
        item = paramAudioItem;
    }

    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = this.item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.getComment();
        // The scroll reset starts the dialog at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label marks this as the error path in analytics.
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
