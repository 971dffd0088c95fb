/*
 * Tests the start of the app. The launcher reads www/project.json and starts one of four screen
 * classes, chosen by orientation and fullscreen, with the asset folder as its directory extra, and
 * starts nothing when that file cannot be parsed. The test then checks what the content screen
 * shows and the initial scale it logs for a given screen size. Each test sets the assets and
 * Robolectric qualifiers first, so the Page built afterwards starts from them.
 */
package com.melrivex.freezedried;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melrivex.Page;
import com.melrivex.pirlview.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Runs the launcher through its whole setup and returns the Intent it started, or null if it
	 * started none.
	 */
	private static Intent launch() {
		Activity launcher = Robolectric.setupActivity(StartupSplashActivity.class);
		// The launcher hands over at once, so it is already finishing when setup returns.
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void launcherStartsTheScreenThatProjectJsonNames() {
		// Each row holds the orientation, the fullscreen flag as a string, and the screen class
		// expected for that pair.
		String[][] cases = {
				{ "landscape", "true", FreezeDriedPirlActivityLandscapeFullscreen.class.getName() },
				{ "landscape", "false", FreezeDriedPirlActivityLandscape.class.getName() },
				{ "portrait", "true", FreezeDriedPirlActivityPortraitFullscreen.class.getName() },
				{ "portrait", "false", FreezeDriedPirlActivityPortrait.class.getName() } };
		for (String[] c : cases) {
			// Each pass adds a new project.json to the assets, and the test relies on it taking
			// over from the file added in the pass before.
			Page.projectJson("{\"orientation\":\"" + c[0] + "\",\"fullscreen\":\"" + c[1] + "\"}");
			Intent next = launch();
			assertEquals(c[2], next.getComponent().getClassName());
			assertEquals("file:///android_asset/www", next.getStringExtra("directory"));
		}
	}

	@Test
	public void unparseableProjectJsonStartsNothing() {
		// The text is cut off after the key, so it fails to parse.
		Page.projectJson("{orientation");
		assertNull(launch());
	}

	@Test
	public void contentScreenLoadsTheIndexUnderItsSplash() {
		Bundle extras = new Bundle();
		extras.putString("query", "name=a b");
		Page page = new Page(extras);
		// The space in the query extra reaches the loaded URL as %20.
		assertEquals("file:///android_asset/www/index.html?name=a%20b", shadowOf(page.webView()).getLastLoadedUrl());
		assertTrue(shadowOf(page.webView()).wasClearCacheCalled());

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
		// Moving the main looper's clock on by ten seconds is enough for the splash to close by
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(splash.isShowing());

		MotionEvent trackball = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
		// A true result means the screen takes the trackball event itself.
		assertTrue(page.activity.dispatchTrackballEvent(trackball));
	}

	/**
	 * Returns the text after the prefix in the first matching PirlActivity log entry, or null if
	 * that tag has no such entry.
	 */
	private static String scaleLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PirlActivity");
		for (ShadowLog.LogItem item : logs) {
			if (item.msg.startsWith("Setting initial scale to ")) {
				return item.msg.substring("Setting initial scale to ".length());
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void portraitScalesByWidth() {
		new Page();
		// 360dp at xhdpi is 720 px across, and 225 equals 720 / 320 as a percentage.
		assertEquals("225 (based on horizontal)", scaleLog());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void fullscreenLandscapeScalesByHeight() {
		Page.projectJson("{\"orientation\":\"landscape\",\"fullscreen\":\"true\"}");
		Page page = new Page();
		assertEquals(FreezeDriedPirlActivityLandscapeFullscreen.class, page.activity.getClass());
		// The fullscreen landscape screen has 360dp, or 720 px, of height, and it gets the same
		// 225 as the portrait screen gets from its width.
		assertEquals("225 (based on vertical)", scaleLog());
		int flags = page.activity.getWindow().getAttributes().flags;
		// Fullscreen means FLAG_FULLSCREEN is set and FLAG_FORCE_NOT_FULLSCREEN is clear.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	@Config(qualifiers = "w500dp-h360dp-land-xhdpi")
	public void landscapeWithAStatusBarScalesByWidthWhenTheHeightWouldOverflow() {
		Page.projectJson("{\"orientation\":\"landscape\",\"fullscreen\":\"false\"}");
		Page page = new Page();
		// Without fullscreen, the status bar takes its height away from the 720 px.
		int height = 720 - page.activity.getStatusBarHeight();
		int byHeight = (int) (height / 300.0 * 100.0 + 0.5);
		// Checks that a page 480 wide, scaled to fit the height, would be wider than the 1000 px
		// screen (500dp at xhdpi), so the width decides instead: 1000 / 480 × 100 = 208.3, logged
		// as 208.
		assertTrue(480 * byHeight / 100.0 > 1000);
		assertEquals("208 (based on horizontal)", scaleLog());
	}
}
