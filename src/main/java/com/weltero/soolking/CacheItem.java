/*
 * A mutable record whose public fields the AudioCacheMap setters change in place; empty() builds a
 * new instance on each call, so callers never share one.
 */
package com.weltero.soolking;

/**
 * One song in the cache: its size, state, file path and whether its file is pinned in the cache.
 */
public class CacheItem
{
	public CacheState state;
	public String filePath;
	public int size;
	public boolean pinned;

	public CacheItem(CacheState state, String filePath, int size, boolean pinned)
	{
		this.state = state;
		this.filePath = filePath;
		this.size = size;
		this.pinned = pinned;
	}

	public static CacheItem empty()
	// The values of a song that is not in the cache.
	{
		return new CacheItem(CacheState.NONE, "", 0, false);
	}
}
