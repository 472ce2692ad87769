/*
 * Turns stream server statistics into text for the track info dialog. A non-empty result appends
 * the song name to the title and builds a multi-line block with status, listener counts and
 * bitrate. A null or empty result leaves just the item title. Artist, album and year are blanked
 * in every case, and the call ends by closing dialog 3 and opening dialog 2.
 */
package com.dorvitor.english;

final class StreamInfoCallback3 implements StreamInfoListener2 {
	
	final Audio63645 audio;
	final AudioItem item;
	
	StreamInfoCallback3(Audio63645 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.audio.removeDialog(3);
		this.audio.trackForInfo = null;
		// The check uses reference comparison, so only the exact instance returned by
		// StreamInfo.empty() counts as empty.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			// For example, item "News" with song "Tune" gives "News", two line separators, then
			// "Tune". An empty song title leaves just "News".
			if (streamInfo.getSongTitle().length() > 0) {
				this.audio.infoTitle = (new StringBuilder()).append(this.item.getTitle()).append(lineSep).append(lineSep).append(streamInfo.getSongTitle()).toString();
			}
			else {
				this.audio.infoTitle = this.item.getTitle();
			}
			
			StringBuilder streamTextBuilder = new StringBuilder();
			// Any non-zero status counts as online.
			if (streamInfo.getStatus() != 0) {
				streamTextBuilder.append(this.audio.getString(R.string.metadata_status_online));
			}
			else {
				streamTextBuilder.append(this.audio.getString(R.string.metadata_status_offline));
			}
			
			// Each figure goes through its own formatted string resource. Current and unique
			// listener counts share one line.
			streamTextBuilder
				.append(lineSep)
				.append(
					this.audio.getString(
						R.string.metadata_current_listeners, 
						Integer.valueOf(streamInfo.getCurrentListeners()), 
						Integer.valueOf(streamInfo.getUniqueListeners())))
				.append(lineSep)
				.append(this.audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())))
				.append(lineSep)
				.append(this.audio.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())))
				.append(lineSep)
				.append(this.audio.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate())));			
			
			this.audio.infoShoutcast = streamTextBuilder.toString();
		}
		else {
			this.audio.infoTitle = this.item.getTitle();
			this.audio.infoShoutcast = "";
		}
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoDescription = this.item.getComment();
		this.audio.infoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.infoLoader = null;
		this.audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
