/*
 * Carries the song and its path from the delete request to the main thread, where onDeleteFinished
 * updates the service.
 */
package com.weltero.soolking;

/**
 * Applies the outcome of a FileDeleteTask to the song whose file it deleted.
 */
public class FileDeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	public FileDeleteCallback(AudioCacheService service, String fromUri, String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	void onDeleteFinished(boolean deleted)
	{
		if (deleted)
		{
			// Unpinning comes before setState, so the READY change a listener hears already shows
			// the song as not cached.
			service.setPinned(fromUri, false);
			service.setState(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
		else service.broadcastErrorFile(filePath);
	}
}
