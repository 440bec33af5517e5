package com.weltero.soolking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache states. A URI that is missing, empty or not in the
 * current cache is ignored, for example after a switch to another cache.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {  
      String action = intent.getAction();
      if ("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
    	  String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			// service.cache is non-null here because onDestroy unregisters this receiver before
			// clearing it.
			if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
			{
				String toFilePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
				service.cache.setState(fromUrl, CacheState.DOWNLOADING);
				service.broadcastDownloading(fromUrl, toFilePath);
		     }
      }
      if ("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
    	      String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
			{
				String toFilePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
				// A finished download is pinned before its state changes, so a listener reacting
				// to DOWNLOADED already sees the item pinned.
				service.cache.setPinned(fromUrl, true);
				service.cache.setState(fromUrl, CacheState.DOWNLOADED);
	         		boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
	            service.broadcastDownloaded(fromUrl, toFilePath, autoplay);
		     }
      }
      else if ("com.weltero.soolking.FileDownloader.broadcast.CANCELLED".equals(action))
      {
    	  	String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
			{
				// Cancel only updates the state; no broadcast of this service's own is sent.
				service.cache.setState(fromUrl, CacheState.CANCELLED);
		     }
      }
      else if ("com.weltero.soolking.FileDownloader.broadcast.ERROR".equals(action))
      {
    	  	String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
			{
				service.cache.setState(fromUrl, CacheState.ERROR);
	         		String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
	         		// A non-empty message is sent as ERROR_MESSAGE, with the song's URI in the FILE
	         		// extra. Otherwise that extra is empty.
	         		if (errorMessage != null && errorMessage.length() > 0) 
	         			service.broadcastErrorMessage(fromUrl, errorMessage);
	         		else 
	         			service.broadcastError();
		     }
      }
   }
}
