package com.dorvitor.english;

// Called when track metadata failed to load
final class TrackInfoErrorRunnable9 implements Runnable {
    // References
    final Audio63659 audio;   // Audio activity reference
    final AudioItem item;           // The item to show

    TrackInfoErrorRunnable9(Audio63659 audioReference, AudioItem itemReference) {
        audio = audioReference;
        item = itemReference;
    }

    /**
     * Fallback dialog built only from the item's title and description. pendingInfoItem and
     * infoLoadTask are cleared before the fields are set.
     */
    @Override
    public final void run() {
        // Remove the loading dialog and unlock the orientation
        audio.removeDialog(3);
        audio.pendingInfoItem = null;

        audio.infoLoadTask = null;

        // Track info will be partial and based on item data only
        audio.infoTitle = item.getTitle();
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.getComment();
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // Send a tracking event
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
