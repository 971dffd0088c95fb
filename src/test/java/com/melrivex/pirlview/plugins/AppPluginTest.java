/*
 * Tests AppPlugin through the same bridge calls that page script makes. It checks the version read
 * from project.json, the wake lock, and the screen size scaled to a page 320 wide. It also checks
 * the text prompt's three outcomes, logging to the activity's tag, quitting, and the answer to an
 * unknown action. Each reply is read back as the last callback queued for that call's id.
 */
package com.melrivex.pirlview.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.widget.EditText;

import com.melrivex.Page;
import com.melrivex.Page.Reply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {

	@Test
	public void versionComesFromProjectJson() {
		Page page = new Page();
		Reply reply = page.last(page.call("AppPlugin", "version"));
		assertEquals(Reply.OK, reply.status);
		// The message is JSON, so the version string arrives with its quotes.
		assertEquals("\"1.0\"", reply.message);
	}

	@Test
	public void versionIsZeroWithoutAPackageOrAVersion() {
		// A package without a version, and in the next step no package at all, both answer "0.0".
		Page.projectJson("{\"orientation\":\"portrait\",\"package\":{\"name\":\"x\"}}");
		Page page = new Page();
		assertEquals("\"0.0\"", page.last(page.call("AppPlugin", "version")).message);
		Page.projectJson("{\"orientation\":\"portrait\"}");
		assertEquals("\"0.0\"", page.last(page.call("AppPlugin", "version")).message);
	}

	@Test
	public void preventSleepHoldsOneFullWakeLockUntilAllowSleep() {
		Page page = new Page();
		page.call("AppPlugin", "preventSleep");
		page.call("AppPlugin", "preventSleep");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Two preventSleep calls still acquire the lock only once.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		page.call("AppPlugin", "allowSleep");
		assertFalse(lock.isHeld());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void screenSizeInPortraitIsAPageOf320Wide() throws Exception {
		Page page = new Page();
		String id = page.call("AppPlugin", "screenSize");
		int[] size = page.activity.getScreenSize();
		assertTrue(size[1] > size[0]);
		JSONObject answer = page.last(id).json();
		assertEquals(320, answer.getInt("width"));
		// The height keeps the screen's aspect ratio at a width of 320, cut to an int: a 720 by
		// 1280 screen would give 568.
		assertEquals((int) (320.0 / size[0] * size[1]), answer.getInt("height"));
	}

	/**
	 * Runs the main looper so that the dialog posted by the call is showing, then returns it.
	 */
	private static AlertDialog prompt() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void promptForTextAnswersTheValueOrCancelled() throws Exception {
		Page page = new Page();
		String ok = page.call("AppPlugin", "promptForText", "Name", "first", false);
		AlertDialog dialog = prompt();
		((EditText) shadowOf(dialog).getView()).setText("typed");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("typed", page.last(ok).json().getString("value"));

		String cancel = page.call("AppPlugin", "promptForText", "Name", "first", false);
		// The negative button answers an empty value with cancelled set to true.
		prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		JSONObject answer = page.last(cancel).json();
		assertEquals("", answer.getString("value"));
		assertTrue(answer.getBoolean("cancelled"));

		String back = page.call("AppPlugin", "promptForText", "Name", "first", false);
		// Cancelling the dialog, as the back key does, also answers with cancelled.
		prompt().cancel();
		assertTrue(page.last(back).json().getBoolean("cancelled"));
	}

	@Test
	public void logReachesTheActivitysLog() {
		Page page = new Page();
		page.call("AppPlugin", "log", "from the page");
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PirlActivity")) {
			// Passes if any PirlActivity log entry matches.
			found |= item.msg.equals("from the page");
		}
		assertTrue(found);
	}

	@Test
	public void quitFinishesWithResultOk() {
		Page page = new Page();
		page.call("AppPlugin", "quit");
		assertTrue(page.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page.activity).getResultCode());
	}

	@Test
	public void anActionThePluginDoesNotTakeIsInvalid() {
		Page page = new Page();
		// An action the plugin does not know answers with status 3 rather than an error.
		assertEquals(Reply.INVALID_ACTION, page.last(page.call("AppPlugin", "fly")).status);
	}
}
