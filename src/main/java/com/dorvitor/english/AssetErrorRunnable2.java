package com.dorvitor.english;

/**
 * Runnable for asset error handling in Audio63676.
 * Captures activity reference and item.
 */
final class AssetErrorRunnable2 implements Runnable {
    final Audio63676 activity;
    final AudioItem item;
    
    AssetErrorRunnable2(Audio63676 act, AudioItem itm) {
        activity = act;
        item = itm;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio63676.clearTrackInfo(activity);
        // Unlike the metadata listeners, this path calls prepareTrackInfo before the fields are
        // filled.
        Audio63676.prepareTrackInfo(activity);
        // Only title and description are shown. All metadata fields are emptied.
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoComment = item.getDescription();
        Audio63676.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label marks the asset descriptor error path.
        Analytics.trackSecondaryEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
