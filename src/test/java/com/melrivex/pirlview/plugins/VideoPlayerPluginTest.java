/*
 * Drives VideoPlayerPlugin from the page to the video screen it starts and back again. The Video
 * helper makes one play call and captures the activity started for a result. Later it builds that
 * screen, creates its surface and hands the screen's result to the page. players collects every
 * ShadowMediaPlayer as it is created, so a test can reach the player behind the screen it just
 * showed. Before each test, aClipInTheContent puts one clip asset in place, lets any source play
 * and makes a fresh Page.
 */
package com.melrivex.pirlview.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melrivex.Page;
import com.melrivex.Page.Reply;
import com.melrivex.pirlview.R;
import com.melrivex.pirlview.activities.VideoActivityLandscape;
import com.melrivex.pirlview.activities.VideoActivityPortrait;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
	/**
	 * Filled in creation order by the create listener, so the last entry belongs to the newest
	 * screen.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Page page;

	@Before
	public void aClipInTheContent() {
		// Only content/clip.mp4 exists, so absent.mp4 cannot be opened.
		Page.asset("www/content/clip.mp4", "clip".getBytes(StandardCharsets.UTF_8));
		// The device plays any video it can open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		page = new Page();
	}

	/**
	 * One instance stands for one play call; the constructor also removes the started intent from
	 * both shadow queues, so the next getNextStartedActivity returns whatever came after it.
	 */
	private class Video {
		final String callbackId;
		final ShadowActivity.IntentForResult started;
		/**
		 * Stays null until show() builds the screen, so result() may only be called after show().
		 */
		ActivityController<? extends Activity> controller;

		Video(String path, JSONObject options) {
			// The callback id names the page's pending play call; result() matches the screen's
			// answer to it.
			callbackId = page.call("VideoPlayerPlugin", "play", path, options);
			started = shadowOf(page.activity).getNextStartedActivityForResult();
			// Started for a result, it is also the latest started activity; what play started
			// before it, such as a cancel, comes next.
			assertEquals(started.intent, shadowOf(page.activity).getNextStartedActivity());
		}

		/** Shows the video screen, as the device does, and creates its surface. */
		Activity show() throws ClassNotFoundException {
			// The class comes from the intent, so the same helper builds whichever landscape or
			// portrait screen play chose.
			controller = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
					.asSubclass(Activity.class), started.intent).setup();
			SurfaceView surface = (SurfaceView) controller.get().findViewById(R.id.surface);
			// Robolectric makes no real surface, so each registered callback's surfaceCreated is
			// called by hand, as the device would once the surface exists; copying the list first
			// keeps the loop intact if a callback changes the list.
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
			return controller.get();
		}

		/** Hands the screen's result back to the content screen and returns the page's answer. */
		Reply result() {
			return page.resultOf(controller.get(), started.requestCode, callbackId);
		}
	}

	@Test
	public void playStartsTheVideoScreenForTheOrientation() throws Exception {
		Video landscape = new Video("clip.mp4", new JSONObject().put("orientation", "landscape"));
		assertEquals(VideoActivityLandscape.class.getName(), landscape.started.intent.getComponent().getClassName());
		// The relative path is sent as an asset URL under www/content/.
		assertEquals("file:///android_asset/www/content/clip.mp4", landscape.started.intent.getStringExtra("url"));
		// Controls are on unless hideControls is set.
		assertTrue(landscape.started.intent.getBooleanExtra("controls", false));
		assertEquals(View.VISIBLE, landscape.show().findViewById(R.id.button_done).getVisibility());

		Video portrait = new Video("clip.mp4", new JSONObject().put("orientation", "portrait").put("hideControls", true));
		assertEquals(VideoActivityPortrait.class.getName(), portrait.started.intent.getComponent().getClassName());
		// With hideControls set, the done button is removed from the layout.
		assertEquals(View.GONE, portrait.show().findViewById(R.id.button_done).getVisibility());
	}

	@Test
	public void theScreensResultReachesThePage() throws Exception {
		Video played = new Video("clip.mp4", new JSONObject());
		played.show();
		// The newest player belongs to the screen just shown.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		// Playing to the end answers the page with "finished" as a JSON string.
		player.invokeCompletionListener();
		assertEquals("\"finished\"", played.result().message);

		Video done = new Video("clip.mp4", new JSONObject());
		done.show().findViewById(R.id.button_done).performClick();
		assertEquals("\"cancelled\"", done.result().message);

		Video back = new Video("clip.mp4", new JSONObject());
		back.show().onBackPressed();
		assertEquals("\"cancelled\"", back.result().message);

		// The screen still starts for a missing file; the failure comes back as an ERROR reply
		// whose message names the path.
		Video missing = new Video("absent.mp4", new JSONObject());
		missing.show();
		Reply reply = missing.result();
		assertEquals(Reply.ERROR, reply.status);
		assertTrue(reply.message, reply.message.startsWith("\"Can't play the video absent.mp4: "));
	}

	@Test
	public void stopStopsThatVideoAndANewPlayCancelsTheOld() throws Exception {
		Video video = new Video("clip.mp4", new JSONObject());
		video.show();
		// A stop for another file still starts a stop intent to the screen, and neither it nor a
		// stop naming no file finishes the screen.
		page.call("VideoPlayerPlugin", "stop", "other.mp4");
		video.controller.newIntent(shadowOf(page.activity).getNextStartedActivity());
		video.controller.newIntent(new Intent().putExtra("action", "stop"));
		assertFalse(video.controller.get().isFinishing());
		// A stop naming the playing file finishes the screen, and its play call answers
		// "cancelled".
		page.call("VideoPlayerPlugin", "stop", "clip.mp4");
		video.controller.newIntent(shadowOf(page.activity).getNextStartedActivity());
		assertEquals("\"cancelled\"", video.result().message);

		Video first = new Video("clip.mp4", new JSONObject());
		first.show();
		// A second play while a screen is showing first starts a cancel intent, then its own
		// screen; the constructor has already taken the new screen's intent, so the cancel is next
		// in the queue.
		new Video("clip.mp4", new JSONObject());
		Intent cancel = shadowOf(page.activity).getNextStartedActivity();
		assertEquals("cancel", cancel.getStringExtra("action"));
		assertEquals(VideoActivityLandscape.class.getName(), cancel.getComponent().getClassName());
		// Delivered to the first screen, the cancel finishes it.
		first.controller.newIntent(cancel);
		assertTrue(first.controller.get().isFinishing());
	}
}
