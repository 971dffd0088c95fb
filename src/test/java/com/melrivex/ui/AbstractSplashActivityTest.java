/*
 * Checks AbstractSplashActivity through two subclasses. After one second it starts the activity
 * its subclass names, and it finishes itself unless finishWhenNextStarted is cleared first.
 * isFullscreen decides whether FLAG_FULLSCREEN is set on the window. The delay is passed by idling
 * the main looper for a second, not by waiting.
 */
package com.melrivex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.melrivex.freezedried.StartupSplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractSplashActivityTest {

	/** A splash as an app writes one: fullscreen, then the launcher. */
	public static class Splash extends AbstractSplashActivity {
		protected void initContentView() {
			setContentView(new View(this));
		}

		/**
		 * The next screen whose class name the tests look for in the started intent.
		 */
		protected void startNextActivity() {
			startActivity(new Intent(this, StartupSplashActivity.class));
		}

		protected boolean isFullscreen() {
			return true;
		}
	}

	/** One that stays behind the next activity, with a title. */
	public static class StayingSplash extends Splash {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Cleared before super.onCreate runs, so the flag is already false for anything the
			// base class does during creation.
			finishWhenNextStarted = false;
			super.onCreate(savedInstanceState);
		}

		@Override
		protected boolean isFullscreen() {
			return false;
		}
	}

	/**
	 * Asserts nothing has started before the delay, advances the main looper's clock by one second
	 * so the delayed start runs, and returns the intent it started.
	 */
	private static Intent afterOneSecond(Activity splash) {
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void afterOneSecondTheNextActivityStartsAndTheSplashFinishes() {
		Activity splash = Robolectric.setupActivity(Splash.class);
		int flags = splash.getWindow().getAttributes().flags;
		// Masking keeps just that bit, so the check holds whatever other flags the window has.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(StartupSplashActivity.class.getName(), afterOneSecond(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSplashThatStaysDoesNotFinish() {
		Activity splash = Robolectric.setupActivity(StayingSplash.class);
		// Zero after masking means the flag is off when isFullscreen returns false.
		assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(StartupSplashActivity.class.getName(), afterOneSecond(splash).getComponent().getClassName());
		// The next activity still starts, but the splash stays.
		assertFalse(splash.isFinishing());
	}
}
