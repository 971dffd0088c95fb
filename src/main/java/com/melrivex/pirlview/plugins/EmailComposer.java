/*
 * Opens the device's email app chooser with a message prefilled from a JavaScript object.
 * `execute` accepts only the "show" action and passes the first argument object to `sendEmail`.
 * `sendEmail` copies the subject, recipients and body into an `ACTION_SEND` intent and starts the
 * chooser.
 */
package com.melrivex.pirlview.plugins;

import android.content.Intent;
import android.text.Html;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposer extends CordovaPlugin {

	public final String ACTION_SEND_EMAIL = "show";


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);

		if(action.equals(ACTION_SEND_EMAIL)){
			try {

				JSONObject emailObj = args.getJSONObject(0);
				this.sendEmail(emailObj);
				// This fixed OK result is sent as soon as the chooser starts, so it does not show
				// whether a message was actually sent.
				result = new PluginResult(PluginResult.Status.OK,2);
				callbackContext.sendPluginResult(result);

			} catch (JSONException jsonEx) {

				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, jsonEx.getMessage());
				callbackContext.sendPluginResult(result);

			}

			// A malformed argument still returns true, so the caller gets `JSON_EXCEPTION` rather
			// than an invalid-action result.
			return true;
		}

		return false;
	}

	private void sendEmail(JSONObject properties){

		if(properties != null){

			Intent intent = new Intent(Intent.ACTION_SEND);
			String subject = properties.optString("subject", "");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Splitting is on bare commas without trimming, so "a@x, b@y" gives "a@x" and " b@y".
			String[] toRecipients = properties.optString("toRecipients", "").split(",");
			intent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
			String emailBody = properties.optString("body", "");
			// The body is always parsed as HTML, even when `bIsHTML` is false; that flag only
			// changes the MIME type.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
			if(properties.optBoolean("bIsHTML", false))
				intent.setType("text/html");
			else
				intent.setType("text/plain");

			this.cordova
					.getActivity()
					.startActivity(
							Intent.createChooser(intent, "Choose email account"));

		}

	}

}
