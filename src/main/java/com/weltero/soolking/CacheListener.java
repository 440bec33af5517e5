/*
 * AudioCacheMap calls it only from setState, after the new state is stored.
 */
package com.weltero.soolking;

/**
 * Hears every state change of a song in a CacheStore.
 */
public interface CacheListener
{
	void onStateChanged(String songUri, CacheState state);
}
