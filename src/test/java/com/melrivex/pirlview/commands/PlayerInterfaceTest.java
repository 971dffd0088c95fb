/*
 * Tests the PirlPlayer object, which the content screen adds to its web view as a JavaScript
 * interface. It gives the asset folder and the configData extra, and shows one text prompt at a
 * time, whose OK button sends the typed text to a named script callback. It also opens a URL in
 * the browser and finishes the screen.
 */
package com.melrivex.pirlview.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.melrivex.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerInterfaceTest {

	/**
	 * Fetches the object that the web view exposes under the name PirlPlayer.
	 */
	private static PlayerInterface player(Page page) {
		return (PlayerInterface) shadowOf(page.webView()).getJavascriptInterface("PirlPlayer");
	}

	@Test
	public void givesTheScreensFolderAndConfigData() {
		Bundle extras = new Bundle();
		extras.putString("configData", "{\"level\":2}");
		PlayerInterface player = player(new Page(extras));
		assertEquals("file:///android_asset/www", player.getPirlBaseFolder());
		assertEquals("{\"level\":2}", player.getConfigData());
	}

	@Test
	public void promptForTextRunsTheCallbackWithTheEscapedTextOnOk() throws InterruptedException {
		Page page = new Page();
		PlayerInterface player = player(page);
		// page script reaches the interface on the bridge's own thread
		Thread bridge = new Thread(() -> player.promptForText("Name", "x", "cb"));
		// The thread is joined before the main looper runs, so the prompt that the call posts
		// exists by the time the looper shows it.
		bridge.start();
		bridge.join();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A second prompt while the first is still open does not replace it.
		player.promptForText("Again", "y", "cb2");
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		((EditText) shadowOf(dialog).getView()).setText("a\"b");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The typed quote reaches the script escaped, as cb("a\"b");.
		assertTrue(page.script().contains("cb(\"a\\\"b\");"));
	}

	@Test
	public void cancelRunsNothing() {
		Page page = new Page();
		PlayerInterface player = player(page);
		player.promptForText("Name", "x", "cb");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling queues no script at all.
		assertTrue(page.script().isEmpty());
		player.promptForText("Next", "z", "cb");
		// Once the first prompt is cancelled, a new prompt opens a new dialog.
		assertFalse(dialog == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void opensTheBrowserAndQuits() {
		Page page = new Page();
		PlayerInterface player = player(page);
		player.openInWebBrowser("https://example.org/page");
		Intent view = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/page", view.getDataString());
		player.quitPirl();
		assertTrue(page.activity.isFinishing());
	}
}
