package com.weltero.soolking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the file in service.savingFile only. Each outcome, whether
 * saved, cancelled or error, frees the saver and starts any waiting load.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
      this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {  
      String action = intent.getAction();
      if ("com.weltero.soolking.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.savingFile))
				{
				// The broadcast goes out before the flags clear and the waiting load starts.
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
	        	// If another cache is waiting to be loaded, load it now.
	        	if (service.pendingLoad != null && service.pendingLoad.length() > 0)
	    		{
	         		// loadCache clears pendingLoad itself when it starts. The assignment below
	         		// also covers the case where loadCache skipped the load.
	         		service.loadCache(service.pendingLoad);
	        		service.pendingLoad = ""; 
	    		} 
	    	}	            
      }
      else if ("com.weltero.soolking.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.savingFile))
				{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				
	        	// If another cache is waiting to be loaded, load it now.
				if (service.pendingLoad != null && service.pendingLoad.length() > 0)
	    		{
	         		// The waiting load starts even though the save was cancelled, so unsaved
	         		// changes to the old cache are lost.
	         		service.loadCache(service.pendingLoad);
	        		service.pendingLoad = ""; 
	    		} 
	    	}	            
      }
      else if ("com.weltero.soolking.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
			String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				
	        	// If another cache is waiting to be loaded, load it now.
				if (service.pendingLoad != null && service.pendingLoad.length() > 0)
	    		{
	         		// Same as above: a failed save still lets the waiting load go ahead.
	         		service.loadCache(service.pendingLoad);
	        		service.pendingLoad = ""; 
	    		} 
	    	}	            
      }
         
   }
}
