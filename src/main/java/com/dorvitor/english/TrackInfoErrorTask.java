/*
 * Fallback when track info cannot be read: drops dialog 3 and the lookup state, and fills the
 * fields with just the item title and URI. It blanks the rest, shows dialog 2 scrolled to the top,
 * and logs an analytics event labelled as an error.
 */
package com.dorvitor.english;

class TrackInfoErrorTask implements Runnable {

    final Audio63625 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio63625 audioObj, AudioItem audioItem) {
        this.audio = audioObj;
        this.item = audioItem;
    }

    public void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getUri();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
