/*
 * Tests call startService on the Robolectric application, then settle or waitFor, which drain the
 * main looper and feed each recorded start intent to a real service instance kept in running. Each
 * class is created once and reused, so a service sees every later command on the same instance
 * until stop destroys it. broadcasts reads the list Robolectric records, so results are checked
 * after they are sent.
 */
package com.weltero.soolking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the tests and the example under Robolectric, which only records the
 * services that are started: it hands each started intent to the class it names, one running
 * instance a class, and delivers the broadcasts.
 */
final class AndroidHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/**
	 * This must run before the first AudioCacheMap is built, because its no-argument constructor
	 * reads the property.
	 */
	AndroidHost()
	{
		// As Android does, point java.io.tmpdir at the app's own cache folder.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
	}

	Intent command(String action)
	// An intent for AudioCacheService, as a client sends it with startService.
	{
		return new Intent(app, AudioCacheService.class).setAction(action);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void settle()
	// Deliver what is waiting on the main thread and run every service that has been started.
	{
		for (Intent intent; ; )
		{
			// Idling first delivers broadcasts and posted work, which may start more services; the
			// loop repeats until no start is left.
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) return;
			try
			{
				Class cls = Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = running.get(cls);
				if (service == null) running.put(cls, service = Robolectric.buildService(cls, intent).create());
				// Every command gets a distinct startId, and the flags are always 0.
				service.withIntent(intent).startCommand(0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	void waitFor(BooleanSupplier done) throws InterruptedException
	// Settle until done holds, for 20 seconds at most.
	{
		// Polls every 10 ms; the limit fails a test whose condition never holds instead of letting
		// it hang.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			settle();
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	AudioCacheService service()
	{
		// Throws if AudioCacheService has not yet been started through settle.
		return (AudioCacheService) running.get(AudioCacheService.class).get();
	}

	void stop(Class<? extends Service> cls)
	// Destroy the running instance, as Android does when the service stops.
	{
		running.remove(cls).destroy();
		// Settling afterwards runs any service that the destroyed one started, such as the save
		// expected on stop.
		settle();
	}

	List<Intent> broadcasts(String action)
	// Every broadcast sent so far with this action, in order.
	{
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction())) found.add(intent);
		return found;
	}
}
