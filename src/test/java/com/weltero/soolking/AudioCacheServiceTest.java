/*
 * Runs AudioCacheService under Robolectric against a local HttpServer whose handlers serve two
 * songs, an HTML page and a stream that stalls, while AndroidHost drives the services. Each test
 * starts fresh: setUp builds a new server on a free port and a new AndroidHost. fetches counts
 * only the requests that answer handles. Tests wait with waitFor on a service state or a
 * broadcast, so a condition that never comes fails after 20 seconds.
 */
package com.weltero.soolking;

import static com.weltero.soolking.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * These are the bytes served for a and b, which the downloaded files are compared against.
	 */
	private static final byte[] A = "first song".getBytes();
	private static final byte[] B = "second song".getBytes();

	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * Holds the held.mp3 handler in the middle of its response until tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AndroidHost host;
	private String a, b;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> answer(exchange, "audio/mpeg", A));
		server.createContext("/b.mp3", exchange -> answer(exchange, "audio/mpeg", B));
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", A));
		server.createContext("/held.mp3", exchange -> {
			// Sends part of the song, then holds the rest until the test ends.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 tells HttpServer to send the body chunked with no set length, so the
			// client keeps waiting for more after the first bytes.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(A);
			exchange.getResponseBody().flush();
			try
			{
				release.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
			}
			exchange.close();
		});
		// A thread pool lets the blocked held handler run beside the others instead of stalling
		// every request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		a = url("a.mp3");
		b = url("b.mp3");
		host = new AndroidHost();
	}

	@After
	public void tearDown()
	{
		// Releasing first lets the held handler finish instead of sitting until its 20-second
		// await runs out.
		release.countDown();
		server.stop(0);
	}

	private void answer(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		// held.mp3 and unknown paths never reach this method, so they are not counted.
		fetches.incrementAndGet();
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private AudioCacheService send(Intent intent)
	{
		host.app.startService(intent);
		host.settle();
		// Assumes AudioCacheService is running once settled; host.service() throws otherwise.
		return host.service();
	}

	private AudioCacheService downloaded(String... uris) throws InterruptedException
	{
		AudioCacheService service = send(host.command(START_ACTION));
		for (String uri : uris) send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, uri));
		host.waitFor(() -> {
			// Every URI must reach DOWNLOADED, so one that fails makes the wait time out.
			for (String uri : uris) if (service.getState(uri) != CacheState.DOWNLOADED) return false;
			return true;
		});
		return service;
	}

	private List<String> extras(String action, String extra)
	{
		List<String> found = new ArrayList<>();
		// String.valueOf turns an absent extra into the text "null" instead of failing.
		for (Intent intent : host.broadcasts(action)) found.add(String.valueOf(intent.getExtras().get(extra)));
		return found;
	}

	private AudioCacheService loaded(String filename) throws InterruptedException
	{
		AudioCacheService service = send(host.command(LOAD_CACHE_ACTION).putExtra(FILENAME_EXTRA, filename));
		// The tests take pendingSave naming the file as the sign that the load is in place.
		host.waitFor(() -> filename.equals(service.pendingSave));
		return service;
	}

	@Test
	public void startLeavesARunningServiceWithAnEmptyCacheAndBindGivesIt()
	{
		AudioCacheService service = send(host.command(START_ACTION));
		// Reading a song the service does not hold does not add it, and it reads as NONE.
		assertFalse(service.contains(a));
		assertEquals(CacheState.NONE, service.getState(a));
		assertSame(service, ((AudioCacheBinder) service.onBind(host.command(null))).getService());
	}

	@Test
	public void downloadFetchesEachSongIntoItsOwnPinnedFile() throws Exception
	{
		AudioCacheService service = send(host.command(START_ACTION));
		// AUTOPLAY_EXTRA is set on a only, so DOWNLOADED must carry true for a and false for b.
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, a).putExtra(AUTOPLAY_EXTRA, true));
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, b));
		host.waitFor(() -> service.getState(a) == CacheState.DOWNLOADED && service.getState(b) == CacheState.DOWNLOADED);
		assertArrayEquals(A, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
		assertArrayEquals(B, Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
		assertTrue(service.isCached(a) && service.isCached(b));
		List<String> changes = new ArrayList<>();
		for (Intent intent : host.broadcasts(STATUS_CHANGE))
			if (a.equals(intent.getStringExtra(FILE_EXTRA))) changes.add(intent.getStringExtra(STATUS_EXTRA));
		// For one song the broadcasts come in this order, with no repeats: QUEUED, then
		// DOWNLOADING, then DOWNLOADED.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), changes);
		// Exactly one DOWNLOADING broadcast is expected per song.
		assertEquals(2, host.broadcasts(DOWNLOADING).size());
		for (Intent intent : host.broadcasts(DOWNLOADED))
			assertEquals(a.equals(intent.getStringExtra(FROM_URI_EXTRA)), intent.getBooleanExtra(AUTOPLAY_EXTRA, false));
	}

	@Test
	public void aRefusedTypeOrAFailedStatusEndsInErrorWithNoFile() throws Exception
	{
		AudioCacheService service = send(host.command(START_ACTION));
		// page.mp3 is served as text/html, which the service is expected to refuse; missing.mp3
		// has no context, so the server answers 404.
		String page = url("page.mp3"), missing = url("missing.mp3");
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, page));
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, missing));
		host.waitFor(() -> service.getState(page) == CacheState.ERROR && service.getState(missing) == CacheState.ERROR);
		// Neither failure may leave a file at the song's path.
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getFilePath(missing)).exists());
		assertEquals(Set.of(page, missing), new HashSet<>(extras(ERROR, FILE_EXTRA)));
		// Each ERROR must carry a real message, neither empty nor the text "null".
		for (String message : extras(ERROR, ERROR_MESSAGE_EXTRA)) assertFalse(message.isEmpty() || message.equals("null"));
	}

	@Test
	public void aCachedSongIsNotFetchedAgainUnlessOverwrittenOrItsFileIsGone() throws Exception
	{
		AudioCacheService service = downloaded(a);
		// Without OVERWRITE_EXTRA, a song already downloaded goes to READY and is announced as
		// ALREADY_IN_CACHE, with no new request.
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, a));
		assertEquals(CacheState.READY, service.getState(a));
		assertEquals(List.of(a), extras(ALREADY_IN_CACHE, FROM_URI_EXTRA));
		assertEquals(1, fetches.get());

		// OVERWRITE_EXTRA forces a second request even though the file is there.
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, a).putExtra(OVERWRITE_EXTRA, true));
		host.waitFor(() -> service.getState(a) == CacheState.DOWNLOADED);
		assertEquals(2, fetches.get());

		// With its file gone, the song is fetched again in a third request and the file comes
		// back.
		assertTrue(new File(service.getFilePath(a)).delete());
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, a));
		host.waitFor(() -> service.getState(a) == CacheState.DOWNLOADED);
		assertEquals(3, fetches.get());
		assertTrue(new File(service.getFilePath(a)).exists());
	}

	@Test
	public void cancelStopsADownloadAndLeavesNoPartialFile() throws Exception
	{
		AudioCacheService service = send(host.command(START_ACTION));
		String held = url("held.mp3");
		send(host.command(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA, held));
		// held.mp3 sends the first bytes and then stalls, so the download stays in DOWNLOADING
		// with a read waiting for data.
		host.waitFor(() -> service.getState(held) == CacheState.DOWNLOADING);
		service.cancelDownload(held);
		host.waitFor(() -> service.getState(held) == CacheState.CANCELLED);
		// The part already written must be gone once the song is CANCELLED.
		assertFalse(new File(service.getFilePath(held)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndUnpinsTheSong() throws Exception
	{
		AudioCacheService service = downloaded(a, b);
		String file = service.getFilePath(a);
		send(host.command(DELETE_ACTION).putExtra(FROM_URI_EXTRA, a));
		host.waitFor(() -> !host.broadcasts(DELETED).isEmpty());
		assertEquals(file, host.broadcasts(DELETED).get(0).getStringExtra(TO_PATH_EXTRA));
		assertFalse(new File(file).exists());
		assertFalse(service.isCached(a));
		// Deleting keeps the song in the map as READY and only unpins it.
		assertEquals(CacheState.READY, service.getState(a));
		// Once a is unpinned, deleteCached on it is expected to return false.
		assertFalse(service.deleteCached(a));

		// A file already gone only unpins the song.
		assertTrue(new File(service.getFilePath(b)).delete());
		assertTrue(service.deleteCached(b));
		host.settle();
		assertFalse(service.isCached(b));
		assertEquals(CacheState.READY, service.getState(b));
		// Only the delete of a sent DELETED; the missing file of b added none.
		assertEquals(1, host.broadcasts(DELETED).size());
	}

	@Test
	public void saveWritesTheNamedOrTheDefaultFile() throws Exception
	{
		send(host.command(START_ACTION));
		send(host.command(SAVE_CACHE_ACTION).putExtra(FILENAME_EXTRA, "mine"));
		host.waitFor(() -> host.broadcasts(SAVED).size() == 1);
		send(host.command(SAVE_CACHE_ACTION));
		host.waitFor(() -> host.broadcasts(SAVED).size() == 2);
		// Without FILENAME_EXTRA, the save goes to DEFAULT_AUDIO_CACHE_FILENAME.
		assertEquals(List.of("mine", DEFAULT_AUDIO_CACHE_FILENAME), extras(SAVED, FILENAME_EXTRA));
		assertTrue(host.app.getFileStreamPath("mine").exists());
		assertTrue(host.app.getFileStreamPath(DEFAULT_AUDIO_CACHE_FILENAME).exists());
	}

	@Test
	public void loadBringsTheSavedSongsBackAndKeepsBroadcastingChanges() throws Exception
	{
		String file = downloaded(a).getFilePath(a);
		send(host.command(SAVE_CACHE_ACTION).putExtra(FILENAME_EXTRA, "mine"));
		host.waitFor(() -> !host.broadcasts(SAVED).isEmpty());
		// Stopping discards the running instance, so the next command builds a new one, which must
		// load the cache.
		host.stop(AudioCacheService.class);

		AudioCacheService service = loaded("mine");
		assertEquals(List.of("mine"), extras(LOADED, FILENAME_EXTRA));
		assertEquals(CacheState.DOWNLOADED, service.getState(a));
		assertEquals(file, service.getFilePath(a));
		assertTrue(service.isCached(a));
		int changes = host.broadcasts(STATUS_CHANGE).size();
		service.setState(a, CacheState.READY);
		host.settle();
		// The loaded cache keeps broadcasting: one setState gives exactly one more STATUS_CHANGE.
		assertEquals(changes + 1, host.broadcasts(STATUS_CHANGE).size());

		// A name with no file behind it loads as an empty cache.
		assertFalse(loaded("new").contains(a));
	}

	@Test
	public void switchSavesTheLoadedCacheUnderItsNameBeforeLoadingTheOther() throws Exception
	{
		AudioCacheService service = loaded("one");
		service.setState(a, CacheState.READY);
		// Switching saves the current cache as "one" before loading "two", which has no file and
		// so is empty.
		service.switchCache("two");
		host.waitFor(() -> "two".equals(service.pendingSave));
		assertEquals(List.of("one"), extras(SAVED, FILENAME_EXTRA));
		assertFalse(service.contains(a));
		service.switchCache("one");
		host.waitFor(() -> "one".equals(service.pendingSave));
		// Switching back loads "one" as it was saved, with a at READY.
		assertEquals(CacheState.READY, service.getState(a));
	}

	@Test
	public void aFailedSaveStillLetsTheSwitchLoadAndAFailedLoadKeepsTheCache() throws Exception
	{
		AudioCacheService service = loaded("one");
		// A folder under the name can be neither written nor read.
		assertTrue(host.app.getFileStreamPath("one").mkdirs());
		service.switchCache("two");
		host.waitFor(() -> "two".equals(service.pendingSave));
		// The failed save still lets "two" load, and only one ERROR is broadcast.
		assertEquals(List.of(""), extras(ERROR, FILE_EXTRA));

		service.setState(a, CacheState.READY);
		service.switchCache("one");
		host.waitFor(() -> host.broadcasts(ERROR).size() == 2);
		// The second switch saves "two" and then fails to load "one"; the service keeps "two" and
		// its songs in memory, including a at READY.
		assertEquals("two", service.pendingSave);
		assertEquals(CacheState.READY, service.getState(a));
	}

	@Test
	public void theBinderGivesTheCacheCallsAndTheListenerHearsEachChange()
	{
		AudioCacheService service = ((AudioCacheBinder) send(host.command(START_ACTION)).onBind(host.command(null))).getService();
		List<String> heard = new ArrayList<>();
		service.setListener((uri, state) -> heard.add(uri + " " + state));
		service.setSizeAndState(a, 42, CacheState.READY);
		service.setFilePath(a, "/song");
		service.setPinned(a, true);
		service.setState(b, CacheState.QUEUED);
		// Only setState calls notify: setSizeAndState gives one READY, while setFilePath and
		// setPinned give nothing.
		assertEquals(List.of(a + " READY", b + " QUEUED"), heard);
		CacheItem item = service.getItem(a);
		assertEquals(42, item.size);
		assertEquals("/song", item.filePath);
		// setState alone added b, which stays unpinned and so is not cached.
		assertTrue(service.contains(b) && service.isCached(a) && !service.isCached(b));

		// A song it does not hold reads as empty, and every song gets a file of its own.
		assertEquals("", service.getFilePath(url("c.mp3")));
		assertNotEquals(service.createPath(a), service.createPath(b));
		assertNotEquals(service.createPath(a), service.getTempPath(a));
		// Every song file sits directly in the cache directory.
		assertEquals(service.getCacheDirectory(), new File(service.createPath(a)).getParent());
	}

	@Test
	public void stopSavesTheLoadedCacheAndLeavesEmptyReaders() throws Exception
	{
		AudioCacheService service = loaded("mine");
		service.setFilePath(a, "/song");
		host.stop(AudioCacheService.class);
		// The saver's own SAVED broadcast shows that stopping saved the cache under its loaded
		// name.
		host.waitFor(() -> !host.broadcasts("com.weltero.soolking.AudioCacheSaver.broadcast.SAVED").isEmpty());
		// The stopped instance answers every read as empty, including an empty cache directory.
		assertEquals(CacheState.NONE, service.getState(a));
		assertEquals("", service.getFilePath(a));
		assertEquals("", service.getCacheDirectory());
		assertFalse(service.contains(a));

		// The file path set just before stopping survives, so the stop saved the latest change.
		assertEquals("/song", loaded("mine").getFilePath(a));
	}
}
