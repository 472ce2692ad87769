/*
 * Handles stream info for one item by composing the activity's track-info strings. It removes
 * dialog 3 and clears trackInfoItem before showing dialog 2.
 */
package com.dorvitor.english;

final class TrackInfoLoader implements StreamInfoListener2 {
	final Audio63479 activity;
	final AudioItem item;
	
	TrackInfoLoader(Audio63479 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		
		// The check is by identity against StreamInfo.empty(). That instance, like null, gives
		// just the item title and an empty status text.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String eol = System.getProperty("line.separator");
			
			// A non-empty song title goes after a blank line: title, separator, separator, song
			// title.
			if (streamInfo.getSongTitle().length() > 0) { 
				activity.trackInfoTitle = item.getTitle() + eol + eol + streamInfo.getSongTitle();
			}
			else {
				activity.trackInfoTitle = item.getTitle();
			}
			
			// Five separator-joined lines: online or offline depending on a nonzero status,
			// current and unique listeners, peak listeners, max listeners and bitrate.
			activity.trackInfoShoutcast = 
			
				(streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + eol + 
				activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + eol + 
				activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + eol + 
				activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + eol + 
				activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}
		else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}

		// Artist, album and year stay blank here. Only title, status text and description come
		// from data.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getComment();
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}	
}
