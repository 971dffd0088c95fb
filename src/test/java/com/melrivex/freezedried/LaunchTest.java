package com.melrivex.freezedried;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melrivex.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensTheContentScreen() {
		Page page = new Page();
		assertEquals(FreezeDriedPirlActivityPortrait.class, page.activity.getClass());
		assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView()).getLastLoadedUrl());
	}
}
