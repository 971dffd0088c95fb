/*
 * Covers the Files, UI and UIUtils helpers: writing and reading text files, recursive deletion,
 * paths in the download folder, density conversions, a toast and the soft keyboard. Files are made
 * in a TemporaryFolder that JUnit deletes after each test. The density test runs with the xhdpi
 * qualifier.
 */
package com.melrivex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * readStringFromFile ends every line with this separator, the last one included.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filesWriteAndReadText() {
		// Neither a nor b exists yet; the write has to create them.
		File file = new File(folder.getRoot(), "a/b/notes.txt");
		assertTrue(Files.writeTextToFile(file, "first"));
		// The second write replaces the first text rather than appending to it.
		assertTrue(Files.writeTextToFile(file, "one\ntwo"));
		// "one\ntwo" is read back as two lines, each followed by the separator.
		assertEquals("one" + NL + "two" + NL, Files.readStringFromFile(file));
		// A file that doesn't exist reads as null, not as an empty string.
		assertNull(Files.readStringFromFile(new File(folder.getRoot(), "none.txt")));
		// Reads from the app's assets, not the file system.
		String json = Files.readStringFromAssetsFile(RuntimeEnvironment.getApplication(), "www/project.json");
		assertTrue(json, json.contains("\"orientation\": \"portrait\""));
	}

	@Test
	public void deleteRecursiveRemovesATreeButNotAFile() {
		Files.writeTextToFile(new File(folder.getRoot(), "tree/a/b.txt"), "b");
		Files.writeTextToFile(new File(folder.getRoot(), "tree/c.txt"), "c");
		File plain = new File(folder.getRoot(), "plain.txt");
		Files.writeTextToFile(plain, "p");
		assertTrue(Files.deleteRecursive(new File(folder.getRoot(), "tree")));
		assertFalse(new File(folder.getRoot(), "tree").exists());
		// deleteRecursive on a plain file returns false and leaves the file in place.
		assertFalse(Files.deleteRecursive(plain));
		assertTrue(plain.exists());
	}

	@Test
	public void pathsInTheDownloadFolder() {
		String root = Environment.getExternalStorageDirectory().getPath() + "/.appfurnace/downloads";
		// An empty path gives the folder with no trailing slash; a leading slash is not doubled,
		// so both forms below give the same path.
		assertEquals(root, Files.getAbsolutePathInSDCard(""));
		assertEquals(root + "/a/b.zip", Files.getAbsolutePathInSDCard("/a/b.zip"));
		assertEquals(root + "/a/b.zip", Files.getAbsolutePathInSDCard("a/b.zip"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void densityAndConversions() {
		assertEquals("xhdpi", UI.getDPIString());
		// xhdpi has two pixels per density-independent pixel, so 16 becomes 32, and 32 converts
		// back to 16.
		assertEquals(32, UI.getPixelSizeOfSizeInDevicePixels(16));
		assertEquals(16f, UI.getDevicePixelFromPixels(32), 0);
	}

	@Test
	public void alertShowsAToastAndTheKeyboardComesAndGoes() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		UI.alert(activity, "Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		EditText input = new EditText(activity);
		activity.setContentView(input);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		UIUtils.showKeyboard(activity);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		UIUtils.hideKeyboard(activity, input);
		// Hiding goes through the given view.
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
