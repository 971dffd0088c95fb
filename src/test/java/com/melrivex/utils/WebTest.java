/*
 * Runs Web and the Downloader helpers against a local Server. The server serves a small JSON page
 * with a Last-Modified header and a 404 path. A fresh server is started before each test and
 * closed after it. InfoJson and LocalFileDetails work on a TemporaryFolder instead of the network.
 */
package com.melrivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.Server;
import com.melrivex.pirlview.plugins.Downloader.helpers.InfoJson;
import com.melrivex.pirlview.plugins.Downloader.helpers.LocalFileDetails;
import com.melrivex.pirlview.plugins.Downloader.helpers.RemoteFileDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * An RFC 1123 date, the form HTTP uses for Last-Modified.
	 */
	private static final String MODIFIED = "Tue, 15 Nov 1994 12:45:26 GMT";
	private Server server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void serve() throws Exception {
		server = new Server();
		server.serve("/page.json", 200, "{\"a\":1}".getBytes(StandardCharsets.UTF_8), "Last-Modified", MODIFIED);
		// A 404 with an empty body.
		server.serve("/missing", 404, new byte[0]);
	}

	@After
	public void stop() {
		server.close();
	}

	@Test
	public void downloadsAServedPageAndNullForAMissingOne() {
		assertEquals("{\"a\":1}", Web.downloadString(server.url("/page.json")));
		// A 404 yields null rather than the error response's body.
		assertNull(Web.downloadString(server.url("/missing")));
		Web.StringWithDetails details = Web.downloadStringWithDetails(server.url("/page.json"));
		assertEquals("{\"a\":1}", details.stringData);
		// The details carry the response status alongside the body.
		assertEquals(200, details.headResponse.status);
		assertNull(Web.downloadStringWithDetails(server.url("/missing")));
	}

	@Test
	public void headGivesTheStatusAndHeaders() {
		Web.HeadResponse head = Web.head(server.url("/page.json"));
		assertEquals(200, head.status);
		boolean modified = false;
		for (Header header : head.headers) {
			// Any header with this value counts; header names are not checked.
			modified |= header.getValue().equals(MODIFIED);
		}
		assertTrue(modified);
		assertEquals(404, Web.head(server.url("/missing")).status);
	}

	@Test
	public void remoteFileDetailsReadsTheSizeAndDate() throws Exception {
		RemoteFileDetails details = new RemoteFileDetails(server.url("/page.json"));
		details.getDetails();
		// {"a":1} is 7 bytes in UTF-8, the size taken from the served page.
		assertEquals(7, details.getSizeBytes());
		// The header date, parsed separately to epoch milliseconds, must equal the Date from the
		// details.
		assertEquals(java.time.ZonedDateTime.parse(MODIFIED, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
				.toInstant().toEpochMilli(), details.getModifiedDate().getTime());
		try {
			// A 404 surfaces as an HttpResponseException carrying the status.
			new RemoteFileDetails(server.url("/missing")).getDetails();
			fail();
		} catch (HttpResponseException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void theUserAgentNamesTheAppsVersion() {
		assertTrue(Web.getUserAgent(), Web.getUserAgent().startsWith("Melrivex 1.0 (Android; Android OS "));
	}

	@Test
	public void infoJsonKeepsTheFoldersStateAndUrl() throws Exception {
		String dir = folder.getRoot().getPath();
		// A new InfoJson starts as incomplete and writes info.json into the folder at once.
		InfoJson info = new InfoJson(dir);
		assertEquals("incomplete", info.getState());
		assertTrue(new File(dir, "info.json").exists());
		info.setState("complete");
		info.setUrl("http://example.org/a.zip");
		// A second InfoJson on the same folder reads back what the setters wrote, so each setter
		// saves to the file.
		InfoJson again = new InfoJson(dir);
		assertEquals("complete", again.getState());
		assertEquals("http://example.org/a.zip", again.getUrl());
	}

	@Test
	public void localFileDetailsGivesTheSizeAndDate() throws Exception {
		File file = folder.newFile("local.txt");
		Files.writeTextToFile(file, "12345");
		// An exact millisecond value, so the comparison below checks the date to the millisecond.
		file.setLastModified(1000000000000L);
		LocalFileDetails details = new LocalFileDetails(file.getPath());
		assertEquals(5, details.getSizeBytes());
		assertEquals(1000000000000L, details.getLastModified().getTime());
		try {
			// The constructor throws for a missing file rather than reporting zero size.
			new LocalFileDetails(new File(folder.getRoot(), "none").getPath());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
