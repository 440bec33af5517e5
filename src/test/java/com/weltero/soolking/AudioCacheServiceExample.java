/*
 * Waits on broadcasts and states rather than fixed sleeps. It waits first for LOADED, then until
 * no URL is QUEUED or DOWNLOADING, then for SAVED, each time through AndroidHost.waitFor and its
 * 20-second limit.
 */
package com.weltero.soolking;

import static com.weltero.soolking.AudioCacheService.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService under Robolectric, as the README's start command does: it loads the
 * default cache, downloads each URL in -Durls (comma-separated), prints what the service
 * broadcasts and each song's state and file, then saves the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample
{
	private final AndroidHost host = new AndroidHost();
	private int printed;

	private boolean sent(String action)
	{
		// An ERROR also ends the wait, so a failed load or save stops the run early instead of
		// timing out.
		return !host.broadcasts(action).isEmpty() || !host.broadcasts(ERROR).isEmpty();
	}

	private void print()
	// Print the service's own broadcasts that are not printed yet.
	{
		List<Intent> all = shadowOf(host.app).getBroadcastIntents();
		for (Intent intent : all.subList(printed, all.size()))
			if (intent.getAction().startsWith("com.weltero.soolking.AudioCache.")) System.out.println(intent.getAction() + " " + intent.getExtras());
		printed = all.size();
	}

	@Test
	public void run() throws InterruptedException
	{
		// URLs are split on commas with no trimming, so spaces around a URL stay part of it.
		String[] urls = System.getProperty("urls", "").split(",");
		host.app.startService(host.command(START_ACTION));
		host.app.startService(host.command(LOAD_CACHE_ACTION));
		host.waitFor(() -> sent(LOADED));
		AudioCacheService service = host.service();
		for (String url : urls) host.app.startService(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, url));
		host.waitFor(() -> {
			for (String url : urls)
				if (service.getState(url) == CacheState.QUEUED || service.getState(url) == CacheState.DOWNLOADING) return false;
			return true;
		});
		print();
		for (String url : urls) System.out.println(url + " " + service.getState(url) + " " + service.getFilePath(url));
		host.app.startService(host.command(SAVE_CACHE_ACTION));
		host.waitFor(() -> sent(SAVED));
		print();
	}
}
