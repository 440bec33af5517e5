/*
 * service.listener is read on every change, so a listener set later is picked up without
 * rebuilding this object.
 */
package com.weltero.soolking;

/**
 * Broadcasts each state change of the service's cache as STATUS_CHANGE, then hands it to the
 * listener given to the service's setListener, when one is set.
 */
public class CacheMapListener implements CacheListener
{
	private final AudioCacheService service;

	public CacheMapListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStateChanged(String songUri, CacheState state)
	{
		service.broadcastStatusChange(songUri, state);
		// The broadcast goes out first, so it is sent even if the client's listener throws.
		if (service.listener != null) service.listener.onStateChanged(songUri, state);
	}
}
