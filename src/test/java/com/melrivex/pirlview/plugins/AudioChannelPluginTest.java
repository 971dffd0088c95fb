/*
 * Tests AudioChannelPlugin on two channels. Sounds are empty temporary files that
 * ShadowMediaPlayer is told to play for a set time. Every media player created is recorded in
 * creation order, so players.get(0) is the first one that any add created. Time passes only when
 * the main looper's clock is moved on, and getStatus answers as JSON.
 */
package com.melrivex.pirlview.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.melrivex.Page;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelPluginTest {
	/**
	 * Filled by the create listener, one entry per MediaPlayer in the order they were made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Page page;

	/** A sound file on the device, which the device plays for this long. */
	private static String sound(String name, int millis) throws IOException {
		File file = File.createTempFile("sound-" + name, ".mp3");
		file.deleteOnExit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(millis, 0));
		return file.getPath();
	}

	/**
	 * Moves main-looper time on by the given number of milliseconds, running whatever falls due.
	 */
	private static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private JSONObject status(int channel) throws Exception {
		return page.last(page.call("AudioChannelPlugin", "getStatus", channel)).json();
	}

	/**
	 * The listener is set before the Page is built, so it records every player made afterwards.
	 */
	@Before
	public void twoChannels() {
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		page = new Page();
		// Every test below uses channels 0 and 1.
		page.call("AudioChannelPlugin", "initialize", 2);
	}

	@Test
	public void addPlaysOnTheChannelAndANewAddCrossFadesTheOldOut() throws Exception {
		String a = sound("a", 10000);
		page.call("AudioChannelPlugin", "add", 0, a, new JSONObject());
		wait(2500);
		JSONObject status = status(0);
		assertEquals(a, status.getString("url"));
		assertEquals(2.0, status.getDouble("elapsed"), 0);
		// After 2500 ms, amount equals 2500 of the 10000 ms, while elapsed reads 2.0.
		assertEquals(0.25, status.getDouble("amount"), 0.001);
		assertFalse(status.getBoolean("isPaused"));

		String b = sound("b", 10000);
		page.call("AudioChannelPlugin", "add", 0, b, new JSONObject());
		wait(100);
		assertEquals(b, status(0).getString("url"));
		// Shortly after the second add, both the old player and the new one are playing.
		assertTrue(players.get(0).isReallyPlaying());
		assertTrue(players.get(1).isReallyPlaying());
		wait(3500);
		// After 3500 ms more, the old player has ended and only the new one plays.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(players.get(1).isReallyPlaying());

		page.call("AudioChannelPlugin", "clear", 0);
		wait(3500);
		// Clearing fades the channel out too: after 3500 ms its url is empty and its player has
		// ended.
		assertEquals("", status(0).getString("url"));
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void pauseResumeAndVolume() throws Exception {
		page.call("AudioChannelPlugin", "add", 1, sound("a", 10000), new JSONObject().put("volume", 0.8));
		wait(100);
		page.call("AudioChannelPlugin", "pause", 1);
		wait(10);
		assertTrue(status(1).getBoolean("isPaused"));
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
		page.call("AudioChannelPlugin", "resume", 1);
		wait(10);
		assertFalse(status(1).getBoolean("isPaused"));
		assertTrue(players.get(0).isReallyPlaying());

		page.call("AudioChannelPlugin", "setChannelVolume", 1, 0.5);
		wait(10);
		// The channel volume multiplies the sound's own volume: 0.8 × 0.5 = 0.4.
		assertEquals(0.4f, players.get(0).getLeftVolume(), 0.001f);
		page.call("AudioChannelPlugin", "setChannelVolume", 1, 1.5);
		wait(10);
		// A channel volume above 1 leaves the player's volume where it was.
		assertEquals(0.4f, players.get(0).getLeftVolume(), 0.001f);
	}

	@Test
	public void addingToOrClearingAPausedChannel() throws Exception {
		page.call("AudioChannelPlugin", "add", 0, sound("a", 10000), new JSONObject());
		wait(100);
		page.call("AudioChannelPlugin", "pause", 0);
		String b = sound("b", 10000);
		// Adding to a paused channel still replaces its sound within 1100 ms, and clearing it
		// afterwards still empties it.
		page.call("AudioChannelPlugin", "add", 0, b, new JSONObject());
		wait(1100);
		assertEquals(b, status(0).getString("url"));
		page.call("AudioChannelPlugin", "clear", 0);
		wait(1100);
		assertEquals("", status(0).getString("url"));
	}

	@Test
	public void aMissingFileIsShownAndLeavesTheChannelAsItWas() throws Exception {
		String a = sound("a", 10000);
		page.call("AudioChannelPlugin", "add", 0, a, new JSONObject());
		// The second add names a file that does not exist, so it shows an alert and keeps the
		// first sound playing.
		page.call("AudioChannelPlugin", "add", 0, "missing.mp3", new JSONObject());
		wait(100);
		assertEquals("Can't find audio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(a, status(0).getString("url"));
		assertTrue(players.get(0).isReallyPlaying());

		// a bundled sound named with the full file scheme is found
		Page.asset("www/content/bundled.mp3", "sound".getBytes(StandardCharsets.UTF_8));
		// The asset path was never registered through sound(), so every source is given a length
		// of 10 seconds here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		page.call("AudioChannelPlugin", "add", 1, "file:///android_asset/www/content/bundled.mp3", new JSONObject());
		wait(100);
		assertEquals("file:///android_asset/www/content/bundled.mp3", status(1).getString("url"));
	}

	@Test
	public void theDisplayIsUpdatedEachSecondAndTheEndOfASoundIsReported() throws Exception {
		String a = sound("a", 1500);
		page.call("AudioChannelPlugin", "add", 0, a, new JSONObject());
		// Drops the script queued so far, so the next look shows only what one second produced.
		page.script().clear();
		wait(1000);
		List<String> script = page.script();
		String update = script.get(script.size() - 1);
		assertTrue(update, update.startsWith("window.af.audioChannel._updateDisplay([{url:\"" + a + "\""));
		// The update lists two entries, one for each channel.
		assertEquals(2, update.split("\\{url:").length - 1);
		wait(1000);
		// By 2000 ms the 1500 ms sound is over, and its end is reported to the page by url.
		assertTrue(page.script().contains("af.audioChannel._didReachEnd(\"" + a + "\");"));
	}

	@Test
	public void theActivitysPauseAndResumeReachTheChannels() throws Exception {
		page.call("AudioChannelPlugin", "add", 0, sound("a", 10000), new JSONObject());
		page.call("AudioChannelPlugin", "add", 1, sound("b", 10000), new JSONObject());
		page.call("AudioChannelPlugin", "pause", 1);
		wait(100);
		// Pausing the activity pauses every channel.
		page.controller.pause();
		assertTrue(status(0).getBoolean("isPaused"));
		page.controller.resume();
		assertFalse(status(0).getBoolean("isPaused"));
		// Resuming brings back only the channel the activity paused: channel 1, which the page
		// itself paused, stays paused.
		assertTrue(status(1).getBoolean("isPaused"));
	}
}
