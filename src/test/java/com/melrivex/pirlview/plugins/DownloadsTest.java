/*
 * Tests DownloaderPlugin and UnzipperPlugin against a loopback HTTP server. The server serves two
 * files, a 302 redirect to the first, and a 404. Paths are resolved under the folder from
 * Files.getAbsolutePathInSDCard. A call answers with repeated progress replies, and finished()
 * waits until the call either errs or reports progress 100. A new server and Page are made before
 * each test, and the server is stopped after it.
 */
package com.melrivex.pirlview.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.melrivex.Page;
import com.melrivex.Page.Reply;
import com.melrivex.Server;
import com.melrivex.utils.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private static final byte[] CONTENT = "the served file".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "another served file".getBytes(StandardCharsets.UTF_8);
	private Server server;
	private Page page;

	@Before
	public void serve() throws IOException {
		server = new Server();
		// The Last-Modified header is sent so the test can check that the saved file takes on that
		// time.
		server.serve("/files/data.txt", 200, CONTENT, "Last-Modified", "Tue, 15 Nov 1994 12:45:26 GMT");
		server.serve("/files/other.txt", 200, OTHER);
		// The redirect's Location points at this same server's data file.
		server.serve("/moved", 302, new byte[0], "Location", server.url("/files/data.txt"));
		server.serve("/missing", 404, "no".getBytes(StandardCharsets.UTF_8));
		page = new Page();
	}

	@After
	public void stop() {
		server.close();
	}

	private static File inDownloads(String path) {
		return new File(Files.getAbsolutePathInSDCard(path));
	}

	private static byte[] read(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/** Waits for the call's error or its answer with progress 100. */
	private Reply finished(String callbackId) {
		// Any reply that is not OK ends the wait, so a failure is returned instead of waiting for
		// 100.
		return page.await(callbackId, r -> r.status != Reply.OK || r.json().optInt("progress") == 100);
	}

	private Reply download(String url, JSONObject options) {
		return finished(page.call("DownloaderPlugin", "downloadFile", url, options));
	}

	@Test
	public void downloadFileLandsInTheDownloadFolderWithProgress() throws Exception {
		String url = server.url("/files/data.txt");
		// fileName and dirName put the file at pages/saved.txt; without a fileName, the file takes
		// the URL's last segment.
		String id = page.call("DownloaderPlugin", "downloadFile", url,
				new JSONObject().put("fileName", "saved.txt").put("dirName", "pages"));
		Reply last = page.await(id, r -> r.json().optInt("progress") == 100);
		File saved = inDownloads("pages/saved.txt");
		assertArrayEquals(CONTENT, read(saved));
		assertEquals(784903526000L, saved.lastModified()); // the served Last-Modified
		assertEquals(url, last.json().getString("source"));
		assertEquals(saved.getAbsolutePath(), last.json().getString("destination"));
		// Status 0 marks a file that was newly written, where a kept existing file gives 1.
		assertEquals(0, last.json().getInt("status"));
		List<Reply> replies = page.replies(id);
		assertTrue(replies.size() > 1);
		for (Reply reply : replies) {
			// Every reply keeps the callback, so the page goes on receiving progress.
			assertTrue(reply.keep);
		}

		// two downloads started within one millisecond each get a temporary folder of their own;
		// both finish in the background before either's result is handled on the main thread
		boolean withinOneMillisecond = false;
		// Tries up to 200 times, each time into a folder of its own, until both calls fall within
		// one millisecond.
		for (int attempt = 0; attempt < 200 && !withinOneMillisecond; attempt++) {
			long now = System.currentTimeMillis();
			// Spins until the clock ticks, so both calls start at the beginning of a fresh
			// millisecond.
			while (System.currentTimeMillis() == now) {
			}
			now = System.currentTimeMillis();
			JSONObject options = new JSONObject().put("dirName", "both" + attempt);
			String first = page.call("DownloaderPlugin", "downloadFile", url, options);
			String second = page.call("DownloaderPlugin", "downloadFile", server.url("/files/other.txt"), options);
			withinOneMillisecond = System.currentTimeMillis() == now;
			CountDownLatch downloaded = new CountDownLatch(1);
			// Queues a countdown on AsyncTask's serial executor and waits for it, without running
			// the main looper meanwhile.
			AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
			downloaded.await();
			for (String call : new String[] { first, second }) {
				Reply done = finished(call);
				assertEquals(done.message, Reply.OK, done.status);
			}
			assertArrayEquals(CONTENT, read(inDownloads("both" + attempt + "/data.txt")));
			assertArrayEquals(OTHER, read(inDownloads("both" + attempt + "/other.txt")));
		}
		assertTrue(withinOneMillisecond);
	}

	@Test
	public void aRedirectIsFollowed() throws Exception {
		download(server.url("/moved"), new JSONObject().put("fileName", "moved.txt"));
		assertArrayEquals(CONTENT, read(inDownloads("moved.txt")));
	}

	@Test
	public void anExistingFileIsKeptUnlessOverwrite() throws Exception {
		File existing = inDownloads("old/data.txt");
		Files.writeTextToFile(existing, "old");
		JSONObject options = new JSONObject().put("dirName", "old");
		Reply kept = download(server.url("/files/data.txt"), options);
		// The file already there is kept, and the answer has status 1.
		assertEquals(1, kept.json().getInt("status"));
		assertEquals("old", new String(read(existing), StandardCharsets.UTF_8));

		// put changes the same options object, so this call asks for the same folder with
		// overwrite set.
		download(server.url("/files/data.txt"), options.put("overwrite", true));
		assertArrayEquals(CONTENT, read(existing));
	}

	@Test
	public void failuresAnswerErrors() throws Exception {
		Reply outside = download(server.url("/files/data.txt"), new JSONObject().put("dirName", "../../escape"));
		assertEquals(Reply.ERROR, outside.status);
		// A folder name that climbs out of the download folder is refused, and nothing is written
		// outside it.
		assertFalse(new File(inDownloads(""), "../../escape/data.txt").exists());

		Reply missing = download(server.url("/missing"), new JSONObject().put("dirName", "gone"));
		assertEquals(Reply.ERROR, missing.status);
		assertTrue(missing.message, missing.message.contains("404"));
		// A 404 is an error that names the status, and it leaves no file behind.
		assertFalse(inDownloads("gone/missing").exists());

		// a failure whose exception has no message, here a redirect without a Location, is still reported
		server.serve("/nowhere", 302, new byte[0]);
		Reply nowhere = download(server.url("/nowhere"), new JSONObject().put("dirName", "gone"));
		assertTrue(nowhere.message, nowhere.message.contains("ClientProtocolException"));

		// Cancelling a URL that was never downloaded answers with an error.
		assertEquals(Reply.ERROR, page.last(page.call("DownloaderPlugin", "cancel", server.url("/nothing"))).status);
	}

	/**
	 * Writes a small site into a zip under the download folder, with explicit folder entries or
	 * only file entries.
	 */
	private static File zip(String name, boolean withDirectoryEntries) throws IOException {
		File zip = inDownloads(name);
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			if (withDirectoryEntries) {
				out.putNextEntry(new ZipEntry("site/"));
				out.putNextEntry(new ZipEntry("site/css/"));
			}
			out.putNextEntry(new ZipEntry("site/index.html"));
			out.write("<p>index</p>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("site/css/main.css"));
			out.write("p {}".getBytes(StandardCharsets.UTF_8));
		}
		return zip;
	}

	private Reply unzip(String zip, JSONObject options) {
		return finished(page.call("UnzipperPlugin", "unzipFile", zip, options));
	}

	@Test
	public void unzipFileReplacesTheFolderWholeWithAndWithoutDirectoryEntries() throws Exception {
		for (boolean entries : new boolean[] { true, false }) {
			zip("archive.zip", entries);
			// The stale file checks that unzipping replaces the folder as a whole rather than
			// merging into it.
			Files.writeTextToFile(inDownloads("unzipped/stale.txt"), "stale");
			Reply done = unzip("archive.zip", new JSONObject().put("dirName", "unzipped"));
			assertEquals(done.message, 100, done.json().getInt("progress"));
			assertEquals("<p>index</p>", new String(read(inDownloads("unzipped/site/index.html")), StandardCharsets.UTF_8));
			assertEquals("p {}", new String(read(inDownloads("unzipped/site/css/main.css")), StandardCharsets.UTF_8));
			assertFalse(inDownloads("unzipped/stale.txt").exists());
			// By default the archive is kept after unzipping.
			assertTrue(inDownloads("archive.zip").exists());
		}
		// deleteZipWhenDone removes the archive once it is unzipped.
		unzip("archive.zip", new JSONObject().put("dirName", "unzipped").put("deleteZipWhenDone", true));
		assertFalse(inDownloads("archive.zip").exists());
	}

	@Test
	public void unzipFailuresAnswerErrors() throws Exception {
		zip("archive.zip", false);
		// A destination outside the download folder, an archive that does not exist, and a missing
		// folder name each give an error.
		assertEquals(Reply.ERROR, unzip("archive.zip", new JSONObject().put("dirName", "../../escape")).status);
		assertEquals(Reply.ERROR, unzip("absent.zip", new JSONObject().put("dirName", "x")).status);
		// without a folder name the destination would be the storage root, which is kept
		assertEquals(Reply.ERROR, unzip("archive.zip", new JSONObject()).status);
		assertTrue(inDownloads("archive.zip").exists());

		String first = page.call("UnzipperPlugin", "unzipFile", "archive.zip", new JSONObject().put("dirName", "a"));
		// A second unzip of the same archive, started while the first is still going, is refused
		// with an error at once, and the first still finishes.
		Reply second = page.last(page.call("UnzipperPlugin", "unzipFile", "archive.zip", new JSONObject().put("dirName", "b")));
		assertEquals(Reply.ERROR, second.status);
		assertEquals(100, page.await(first, r -> r.json().optInt("progress") == 100).json().getInt("progress"));
	}
}
