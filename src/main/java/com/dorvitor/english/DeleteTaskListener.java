package com.dorvitor.english;

/**
 * Finishes AudioCacheService.deleteCachedFile: a deleted file leaves the track not downloaded and
 * READY (as deleteCachedFile does for a file that is already missing) and goes out as DELETED; a
 * file that could not be deleted goes out as ERROR.
 */
final class DeleteTaskListener
{
	final AudioCacheService service;
	final String fromURI;
	final String filePath;

	DeleteTaskListener( AudioCacheService service, String fromURI, String filePath )
	{
		this.service = service;
		this.fromURI = fromURI;
		this.filePath = filePath;
	}

	final void onDeleted( boolean deleted )
	{
		if ( deleted )
		{
			if ( service.cache != null )
			{
				service.cache.setDownloaded( fromURI, false );
				service.cache.setStatus( fromURI, CacheState.READY );
			}
			service.broadcastDeleted( fromURI, filePath );
		}
		else
		{
			service.broadcastErrorMessage( fromURI, "Unable to delete " + filePath );
		}
	}
}
