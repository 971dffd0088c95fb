/*
 * Stand-in for the Cordova 2.x framework's CordovaWebView, written from this app's calls: the web
 * view that shows the page. Script for the page is queued, and page script takes the queue through
 * the bridge's retrieveJsMessages() and runs each entry, as the framework's polling bridge does.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CordovaWebView extends WebView {
	private final List<String> messages = new ArrayList<String>();

	public CordovaWebView(Context context) {
		super(context);
	}

	public void sendJavascript(String statement) {
		synchronized (messages) {
			messages.add(statement);
		}
	}

	/**
	 * Returns the queued statements as a JSON array of strings and empties the queue.
	 */
	String takeMessages() {
		synchronized (messages) {
			String all = new JSONArray(messages).toString();
			messages.clear();
			return all;
		}
	}
}
