package com.dorvitor.english;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads an {@link AudioItem} back in the order {@link AudioItem#writeToParcel} wrote it.
 */
final class AudioItemCreator implements Parcelable.Creator<AudioItem>
{
	@Override
	public AudioItem createFromParcel( Parcel in )
	{
		return new AudioItem( in.readString(), in.readString(), in.readString(),
				TrackType.valueOf( in.readString() ), in.readString(), in.readString(),
				in.readString() );
	}

	@Override
	public AudioItem[] newArray( int size )
	{
		return new AudioItem[size];
	}
}
