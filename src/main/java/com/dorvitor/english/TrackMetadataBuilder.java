/*
 * Collects track tag values through chained with-methods and hands itself to TrackMetadata on
 * build(). Each setter stores an empty string in place of null.
 */
package com.dorvitor.english;

public final class TrackMetadataBuilder
{
	/**
	 * Unset fields default to an empty string, so build() never sees null here.
	 */
	String title = "";
	String artist = "";
	String album = "";
	String year = "";
	String duration = "";
	String genre = "";
	
	public TrackMetadata build()
	{
		return new TrackMetadata(this);
	}
	
	public TrackMetadataBuilder withTitle( String title )
	{
		// Null becomes an empty string.
		this.title = title == null ? "" : title;
		return this;
	}
	
	public TrackMetadataBuilder withArtist( String artist )
	{
		this.artist = artist == null ? "" : artist;
		return this;
	}
	
	public TrackMetadataBuilder withAlbum( String album )
	{
		this.album = album == null ? "" : album;
		return this;
	}
	
	public TrackMetadataBuilder withYear( String year )
	{
		this.year = year == null ? "" : year;
		return this;
	}
	
	public TrackMetadataBuilder withDuration( String duration )
	{
		this.duration = duration == null ? "" : duration;
		return this;
	}
	
	public TrackMetadataBuilder withGenre( String genre )
	{
		this.genre = genre == null ? "" : genre;
		return this;
	}
}
