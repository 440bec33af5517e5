package com.weltero.soolking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results, but only for the file in service.loadingFile. Results of stale
 * or superseded loads are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {  
      String action = intent.getAction();
      if ("com.weltero.soolking.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.loadingFile))
			{
				// The loaded name becomes pendingSave, so the next switch or destroy saves this
				// cache back under the same name.
				service.pendingSave = filename;
				// Replaces the whole cache with the map carried by the broadcast. The previous map
				// and its listener are dropped.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
	        	if (filename.equals(service.pendingLoad)) service.pendingLoad = "";
	        	service.cache.setListener(new CacheLoadListener(this));
	        	service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
        	}
      }
      else if ("com.weltero.soolking.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.loadingFile))
			{
	        	// On cancel or error, the current cache and pendingSave stay as they were.
	        	service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
        	}
      }
      else if ("com.weltero.soolking.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.loadingFile))
			{
	        	service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
        	}
      }
         
    }
}
