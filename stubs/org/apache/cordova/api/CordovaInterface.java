/*
 * Stand-in for the Cordova 2.x framework's CordovaInterface, written from this app's calls: what a
 * plugin may ask of the activity that hosts it.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

	Activity getActivity();

	/**
	 * Starts the activity; its result comes back to the plugin's onActivityResult.
	 */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
