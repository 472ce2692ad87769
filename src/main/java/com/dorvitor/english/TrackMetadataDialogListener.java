/*
 * Builds the info dialog from stream server info: the item title, optionally followed by the
 * current song, and a status block of listener counts and bitrate. Artist, album and year are
 * always blanked. Dialog 3 is removed first and dialog 2 is shown last, followed by an analytics
 * event.
 */
package com.dorvitor.english;

final class TrackMetadataDialogListener implements StreamInfoListener2 {
	final Audio63668 audio;
	final AudioItem item;
	
	TrackMetadataDialogListener(Audio63668 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		audio.infoTask = null;
		// Null info or the empty instance yields just the item title and no status block.
		if (info == null || info == StreamInfo.empty()) {
			audio.infoTitle = item.getTitle();
			audio.infoShoutcast = "";
		}
		else {
			String lineSep = System.getProperty("line.separator");
			
			// A non-empty song title is added after two line separators, so it appears below the
			// item title after a blank line.
			if (info.getSongTitle().length() > 0) {
				audio.infoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSep).append(lineSep).append(info.getSongTitle()).toString();
			}
			else {
				audio.infoTitle = item.getTitle();
			}
			
			String statusString;
			// Any non-zero status counts as online; only zero reads as offline.
			if (info.getStatus() != 0) {
				statusString = audio.getString(R.string.metadata_status_online);
			}
			else {
				statusString = audio.getString(R.string.metadata_status_offline);
			}
			
			// The block has five lines joined by the platform separator: status, current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			audio.infoShoutcast = (new StringBuilder())
					.append(statusString).append(lineSep)
					.append(audio.getString(R.string.metadata_current_listeners, new Object[]{
							new Integer(info.getCurrentListeners()), 
							new Integer(info.getUniqueListeners())
					})).append(lineSep)
					.append(audio.getString(R.string.metadata_peak_listeners, new Object[]{
							new Integer(info.getPeakListeners())
					})).append(lineSep)
					.append(audio.getString(R.string.metadata_max_listeners, new Object[]{
							new Integer(info.getMaxListeners())
					})).append(lineSep)
					.append(audio.getString(R.string.metadata_bitrate, new Object[] {
							new Integer(info.getBitrate())
					})).toString();
		}
		
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = item.getComment();
		audio.scrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
