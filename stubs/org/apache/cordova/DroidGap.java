/*
 * Stand-in for the Cordova 2.x framework's DroidGap, written from this app's calls: an activity
 * that shows a page in a CordovaWebView and is the CordovaInterface of the plugins. Page script
 * reaches the plugins through the JavaScript interface BRIDGE_NAME:
 * exec(service, action, callbackId, argsJson) runs the plugin that res/xml/plugins.xml names for
 * the service, and retrieveJsMessages() hands over the script queued for the page.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {
	private static final String TAG = "DroidGap";
	public static final String BRIDGE_NAME = "_cordovaNative";

	protected LinearLayout root;
	protected CordovaWebView appView;

	/**
	 * The plugins this activity has created, by service name.
	 */
	private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
	private CordovaPlugin activityResultCallback;
	private Dialog splashDialog;

	public Activity getActivity() {
		return this;
	}

	/**
	 * Builds the web view inside root as the content view and puts the bridge on it.
	 */
	public void init() {
		appView = new CordovaWebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
		root = new LinearLayout(this);
		root.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);
	}

	/**
	 * Properties are kept as extras of the activity's intent, so they can be set before onCreate.
	 */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/**
	 * Loads the page with the "splashscreen" drawable shown over it for time milliseconds.
	 */
	public void loadUrl(String url, int time) {
		int splash = getIntent().getIntExtra("splashscreen", 0);
		if (splash != 0) {
			ImageView image = new ImageView(this);
			image.setImageResource(splash);
			splashDialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
			splashDialog.setContentView(image);
			splashDialog.show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					splashDialog.dismiss();
				}
			}, time);
		}
		loadUrl(url);
	}

	public void sendJavascript(String statement) {
		appView.sendJavascript(statement);
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (splashDialog != null) {
			splashDialog.dismiss();
		}
		for (CordovaPlugin plugin : createdPlugins()) {
			plugin.onDestroy();
		}
		super.onDestroy();
	}

	private ArrayList<CordovaPlugin> createdPlugins() {
		synchronized (plugins) {
			return new ArrayList<CordovaPlugin>(plugins.values());
		}
	}

	/**
	 * Returns the service's plugin, created on first use, or null when plugins.xml names none.
	 */
	private CordovaPlugin getPlugin(String service) {
		synchronized (plugins) {
			CordovaPlugin plugin = plugins.get(service);
			String className = plugin == null ? pluginClassName(service) : null;
			if (className != null) {
				try {
					plugin = (CordovaPlugin) Class.forName(className).newInstance();
				} catch (Exception e) {
					Log.e(TAG, "Can't create plugin " + className + ": " + e);
					return null;
				}
				plugin.cordova = this;
				plugin.webView = appView;
				plugins.put(service, plugin);
			}
			return plugin;
		}
	}

	private String pluginClassName(String service) {
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("plugins", "xml", getPackageName()));
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())
						&& service.equals(xml.getAttributeValue(null, "name"))) {
					return xml.getAttributeValue(null, "value");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't read plugins.xml: " + e);
		} finally {
			xml.close();
		}
		return null;
	}

	public class Bridge {

		@JavascriptInterface
		public void exec(String service, String action, String callbackId, String arguments) {
			CallbackContext callbackContext = new CallbackContext(callbackId, appView);
			try {
				CordovaPlugin plugin = getPlugin(service);
				if (plugin == null || !plugin.execute(action, new JSONArray(arguments), callbackContext)) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				}
			} catch (JSONException e) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			}
		}

		@JavascriptInterface
		public String retrieveJsMessages() {
			return appView.takeMessages();
		}
	}
}
