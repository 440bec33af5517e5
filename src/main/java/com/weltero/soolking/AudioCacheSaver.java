/*
 * Runs on the IntentService worker thread. It flattens the map with writeToParcel and writes the
 * Parcel.marshall() bytes over any earlier file of that name, which is exactly the layout
 * AudioCacheLoader unmarshalls. The result broadcast carries only FILENAME_EXTRA.
 */
package com.weltero.soolking;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE_EXTRA, as its Parcel bytes, to the app's private file
 * named by FILENAME_EXTRA, and broadcasts SAVED, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		// AUDIO_CACHE_EXTRA must hold an AudioCacheMap, because writeToParcel is called on it
		// directly.
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		String result = "SAVED";
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			out.write(parcel.marshall());
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// The Parcel is recycled on both outcomes, once the bytes are no longer needed.
		parcel.recycle();
		Intent broadcast = new Intent("com.weltero.soolking.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		sendBroadcast(broadcast);
	}
}
