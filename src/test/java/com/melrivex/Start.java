package com.melrivex;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a device would, from its launcher, and prints each activity
 * with the URL that its web view loaded. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Page page = new Page();
		System.out.println(page.launcher.getClass().getName());
		System.out.println(page.activity.getClass().getName() + " " + shadowOf(page.webView()).getLastLoadedUrl());
	}
}
