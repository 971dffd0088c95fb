/*
 * Stand-in for the Cordova 2.x framework's PluginResult, written from this app's calls: a status
 * and a message, kept as a JavaScript literal, for the page's callback.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, ERROR, INVALID_ACTION, JSON_EXCEPTION
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this.status = status;
		this.message = "null";
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, int message) {
		this.status = status;
		this.message = Integer.toString(message);
	}

	/**
	 * A kept callback stays open in the page for further results.
	 */
	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public int getStatus() {
		return status.ordinal();
	}

	public String getMessage() {
		return message;
	}
}
