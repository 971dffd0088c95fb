/*
 * Stand-in for the Cordova 2.x framework's CordovaPlugin, written from this app's calls: the base
 * of every plugin. DroidGap sets cordova and webView when it creates the plugin, calls execute for
 * each page-script call and passes on activity results and the activity's pause, resume and
 * destroy.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {
	public CordovaInterface cordova;
	public CordovaWebView webView;

	/**
	 * Returns false for an action the plugin does not take.
	 */
	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException;

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
