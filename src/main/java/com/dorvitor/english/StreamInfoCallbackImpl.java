/*
 * Receives stream info for one item, fills the info fields of Audio63482 from it, and shows dialog
 * 2 after removing dialog 3 and clearing the pending item. When real info arrives, the title gains
 * the song title and a multi-line summary of stream status, listeners and bitrate is built.
 * Otherwise the plain item title and an empty summary are used. Artist, album and year are always
 * blanked, and the path is the item's URI.
 */
package com.dorvitor.english;

final class StreamInfoCallbackImpl implements StreamInfoListener2 {
	
	/* (non-Javadoc)
	 * @see com.dorvitor.english.StreamInfoListener2#onStreamInfo(com.dorvitor.english.StreamInfo)
	 */
	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		
		Audio63482.clearPendingItem(audio);

		// Only the exact StreamInfo.empty() instance counts as empty, because the comparison is by
		// identity.
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				// With item title A and song title B, infoTitle becomes A, then two line
				// separators, then B.
				audio.infoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else {
				audio.infoTitle = item.getTitle();
			}

			StringBuilder infoBuilder = new StringBuilder();
			// Any nonzero status shows the online string; zero shows the offline string.
			infoBuilder.append(info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) :
				audio.getString(R.string.metadata_status_offline));
			infoBuilder.append(newLine);
			infoBuilder.append(audio.getString(R.string.metadata_current_listeners,
					info.getCurrentListeners(), info.getUniqueListeners()));
			infoBuilder.append(newLine);
			infoBuilder.append(audio.getString(R.string.metadata_peak_listeners,
					info.getPeakListeners()));
			infoBuilder.append(newLine);
			infoBuilder.append(audio.getString(R.string.metadata_max_listeners,
					info.getMaxListeners()));
			infoBuilder.append(newLine);
			infoBuilder.append(audio.getString(R.string.metadata_bitrate,
					info.getBitrate()));

			audio.infoShoutcast = infoBuilder.toString();
		}
		else {
			audio.infoTitle = item.getTitle();
			audio.infoShoutcast = "";
		}
		
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoPath = item.getUri();
		
		Audio63482.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio63482.clearInfoLoader(audio);
		audio.showDialog(2);
		
		//Report dialog display event.
		Analytics.trackSecondaryEvent("Audio",
				"Show Track Info", "7.html");
	}

	StreamInfoCallbackImpl(Audio63482 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio63482 audio;
	final AudioItem item;
}
