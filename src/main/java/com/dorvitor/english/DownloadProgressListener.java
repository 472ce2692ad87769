package com.dorvitor.english;

/**
 * Tracks one FileDownloader transfer: passes its progress on as PROGRESS broadcasts, and carries
 * the cancel flag the copy loop checks.
 */
final class DownloadProgressListener
{
	final FileDownloader service;
	final String uri;
	volatile boolean cancelled;

	DownloadProgressListener( FileDownloader service, String uri )
	{
		this.service = service;
		this.uri = uri;
	}

	/**
	 * total is -1 when the server sent no length.
	 */
	final void onProgress( long progressBytes, long totalBytes )
	{
		service.broadcastProgress( uri, progressBytes, totalBytes );
	}
}
