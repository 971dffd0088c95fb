/*
 * Stand-in for the Cordova 2.x framework's CallbackContext, written from this app's calls: each
 * result runs the page's callback for one call as
 * cordova.callbackFromNative(callbackId, status, message, keepCallback); through the web view.
 */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void sendPluginResult(PluginResult result) {
		webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
				+ result.getStatus() + "," + result.getMessage() + "," + result.getKeepCallback() + ");");
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
