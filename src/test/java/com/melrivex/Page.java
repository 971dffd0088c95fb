package com.melrivex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melrivex.freezedried.StartupSplashActivity;
import com.melrivex.pirlview.activities.PirlActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app as page script sees it: started from its launcher, with calls made and answers read
 * through the bridge on the content screen's web view.
 */
public class Page {
	private static final Pattern CALLBACK = Pattern.compile(
			"cordova\\.callbackFromNative\\(\"([^\"]*)\",(\\d+),(.*),(true|false)\\);", Pattern.DOTALL);

	public final Activity launcher;
	public final ActivityController<? extends Activity> controller;
	public final PirlActivity activity;
	public final DroidGap.Bridge bridge;
	private final List<String> script = new ArrayList<String>();
	private int calls = 0;

	public Page() {
		this(new Bundle());
	}

	/** Starts the launcher, then the content screen that it starts, with these extras added. */
	@SuppressWarnings("unchecked")
	public Page(Bundle extras) {
		launcher = Robolectric.setupActivity(StartupSplashActivity.class);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		next.putExtras(extras);
		try {
			controller = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		activity = (PirlActivity) controller.get();
		bridge = (DroidGap.Bridge) shadowOf(webView()).getJavascriptInterface(DroidGap.BRIDGE_NAME);
	}

	/** The content screen's web view, which DroidGap puts first in its root layout. */
	public WebView webView() {
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) root.getChildAt(0);
	}

	/**
	 * Gives the app's assets this www/project.json, over the packaged one, as a build with that
	 * file would.
	 */
	public static void projectJson(String json) {
		asset("www/project.json", json.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds a file to the app's assets, stored uncompressed as a build stores media. */
	public static void asset(String path, byte[] content) {
		try {
			File zip = File.createTempFile("assets", ".zip");
			zip.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				ZipEntry entry = new ZipEntry("assets/" + path);
				CRC32 crc = new CRC32();
				crc.update(content);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(content.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(content);
			}
			AssetManager.class.getMethod("addAssetPath", String.class)
					.invoke(RuntimeEnvironment.getApplication().getAssets(), zip.getPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Makes a call as page script does and returns its callback id. */
	public String call(String service, String action, Object... args) {
		String id = service + (++calls);
		bridge.exec(service, action, id, new JSONArray(java.util.Arrays.asList(args)).toString());
		return id;
	}

	/** Runs what is due on the main thread and takes the script queued for the page since the last look. */
	public List<String> script() {
		ShadowLooper.idleMainLooper();
		try {
			JSONArray taken = new JSONArray(bridge.retrieveJsMessages());
			for (int i = 0; i < taken.length(); i++) {
				script.add(taken.getString(i));
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return script;
	}

	/** The answers to one call, in order. */
	public List<Reply> replies(String callbackId) {
		List<Reply> replies = new ArrayList<Reply>();
		for (String statement : script()) {
			Matcher m = CALLBACK.matcher(statement);
			if (m.matches() && m.group(1).equals(callbackId)) {
				replies.add(new Reply(Integer.parseInt(m.group(2)), m.group(3), Boolean.parseBoolean(m.group(4))));
			}
		}
		return replies;
	}

	/** Runs the main thread, while background work goes on, until the call has an answer that done accepts. */
	public Reply await(String callbackId, Predicate<Reply> done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			List<Reply> replies = replies(callbackId);
			if (!replies.isEmpty() && done.test(replies.get(replies.size() - 1))) {
				return replies.get(replies.size() - 1);
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no final answer to " + callbackId + " in " + script);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public Reply last(String callbackId) {
		List<Reply> replies = replies(callbackId);
		if (replies.isEmpty()) {
			throw new AssertionError("no answer to " + callbackId + " in " + script);
		}
		return replies.get(replies.size() - 1);
	}

	/**
	 * Hands the result of a screen, which must have finished, back to the content screen as the
	 * answer to requestCode, and returns the page's last answer to the call.
	 */
	public Reply resultOf(Activity screen, int requestCode, String callbackId) {
		if (!screen.isFinishing()) {
			throw new AssertionError(screen + " has not finished");
		}
		shadowOf(activity).callOnActivityResult(requestCode, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		return last(callbackId);
	}

	public static class Reply {
		public static final int OK = 1, ERROR = 2, INVALID_ACTION = 3, JSON_EXCEPTION = 4;
		public final int status;
		public final String message;
		public final boolean keep;

		Reply(int status, String message, boolean keep) {
			this.status = status;
			this.message = message;
			this.keep = keep;
		}

		public org.json.JSONObject json() {
			try {
				return new org.json.JSONObject(message);
			} catch (JSONException e) {
				throw new AssertionError(message, e);
			}
		}

		@Override
		public String toString() {
			return status + ":" + message + (keep ? " (kept)" : "");
		}
	}
}
