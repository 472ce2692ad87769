package com.dorvitor.english;

final class AudioActivityTrackInfoErrorTask implements Runnable
{
	AudioActivityTrackInfoErrorTask(AudioBrowserActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		
		AudioBrowserActivity.access$4400(activity);
		
		AudioBrowserActivity.access$5100(activity);
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();
		
		AudioBrowserActivity.access$4800(activity);
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
	
	final AudioBrowserActivity activity;
	final AudioItem item;
}
