/*
 * Takes its service from the loader receiver; all handling is inherited from CacheMapListener.
 */
package com.weltero.soolking;

/**
 * Listens to a cache that the loader receiver has just put in place, as CacheMapListener does.
 */
public class CacheLoadListener extends CacheMapListener
{
	public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
