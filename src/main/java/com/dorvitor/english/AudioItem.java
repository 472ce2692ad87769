package com.dorvitor.english;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: its uri (an asset name relative to the playlist's folder, a
 * file path or a URL, as its {@link TrackType} says), title, comment (the track's description)
 * and the album, artist and year that are known. Screens keep it in Bundles, so it is Parcelable.
 */
public final class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.ASSET, "", "", "" );

	private final String uri;
	private final String title;
	private final String comment;
	private final TrackType type;
	private final String album;
	private final String artist;
	private final String year;

	/**
	 * Null texts become empty strings; a null type is taken as {@link TrackType#ASSET}.
	 */
	public AudioItem( String uri, String title, String comment, TrackType type, String album,
			String artist, String year )
	{
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.comment = comment != null ? comment : "";
		this.type = type != null ? type : TrackType.ASSET;
		this.album = album != null ? album : "";
		this.artist = artist != null ? artist : "";
		this.year = year != null ? year : "";
	}

	/**
	 * The shared item with no uri and no title; it stands in for "no current item" and matches no
	 * real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public String getUri()
	{
		return uri;
	}

	public String getTitle()
	{
		return title;
	}

	public String getComment()
	{
		return comment;
	}

	public TrackType getType()
	{
		return type;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getYear()
	{
		return year;
	}

	/** True for a track packaged in the app's assets. */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** True for a remote audio file, which the audio cache may download. */
	public boolean isCacheable()
	{
		return type == TrackType.URL;
	}

	/** True when the uri is a link worth sharing: remote files and live streams. */
	public boolean shouldShareUri()
	{
		return type == TrackType.URL || type == TrackType.LIVE_STREAM;
	}

	/**
	 * The same track: same uri, type, title and comment.
	 */
	public boolean isSameAs( AudioItem other )
	{
		return other != null
				&& uri.equals( other.uri )
				&& type == other.type
				&& title.equals( other.title )
				&& comment.equals( other.comment );
	}

	/**
	 * {@link #isSameAs} for two items that may be null; two nulls are the same.
	 */
	public static boolean isSame( AudioItem a, AudioItem b )
	{
		return a == null ? b == null : a.isSameAs( b );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( uri );
		dest.writeString( title );
		dest.writeString( comment );
		dest.writeString( type.name() );
		dest.writeString( album );
		dest.writeString( artist );
		dest.writeString( year );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();
}
