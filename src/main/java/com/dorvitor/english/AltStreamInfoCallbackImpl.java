/*
 * Receives stream info for one audio item, fills the trackInfo fields of Audio63483 from it, and
 * shows dialog 2 after removing dialog 3. When real info arrives, the song title is appended to
 * the item title and a multi-line summary of stream status and listener counts is built. Otherwise
 * only the item title is used and the summary is empty. Artist, album and year are always blanked,
 * and the description comes from the item's comment.
 */
package com.dorvitor.english;

final class AltStreamInfoCallbackImpl implements StreamInfoListener2 {
	
	/* (non-Javadoc)
	 * @see com.dorvitor.english.StreamInfoListener2#onStreamInfo(com.dorvitor.english.StreamInfo)
	 */
	@Override
	public void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		
		audio.trackInfoItem = null;

		// Info is compared by identity with StreamInfo.empty(), so only that exact instance counts
		// as empty.
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
			}
			else {
				audio.trackInfoTitle = item.getTitle();
			}

			StringBuilder infoBuilder = new StringBuilder();
			// Any nonzero status reads as online; zero reads as offline.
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

			audio.trackInfoShoutcast = infoBuilder.toString();
		}
		else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getComment();
		
		// The scroll position is reset to the top and the loader reference is dropped before the
		// dialog is shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoLoader = null;
		audio.showDialog(2);
		
		//Report dialog display event.
		Analytics.trackSecondaryEvent("Audio",
				"Show Track Info", "7.html");
	}

	AltStreamInfoCallbackImpl(Audio63483 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio63483 audio;
	final AudioItem item;
}
