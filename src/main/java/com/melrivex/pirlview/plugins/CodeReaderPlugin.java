/*
 * Bridges a Cordova "scan" action to a ZXing capture activity limited to QR codes, then reports
 * what it read through the callback saved by execute. The plugin starts the activity with its own
 * request code, and onActivityResult answers only results carrying that code. A read code comes
 * back as a JSON object with a "text" key, a user cancel as one with "cancelled": 1, and any other
 * result code as a bare error. The callback sits in one field, so a second scan started before the
 * first returns replaces the earlier callback.
 */
package com.melrivex.pirlview.plugins;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.lib.CaptureActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeReaderPlugin extends CordovaPlugin {

    /**
     * Marks activity results that belong to this plugin, so onActivityResult can tell them apart
     * from other requests.
     */
    public static final int REQUEST_CODE = 195543262;
    public CallbackContext callback;
    
	public CodeReaderPlugin() {
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// Saved before scan starts, because the reply comes later through onActivityResult rather
		// than from this call.
		callback = callbackContext;
	    boolean handled = false;
	    
	    if (action.equals("scan")) {
	        scan();
	        handled = true;
	    }
	    
	    // Any action other than "scan" returns false and sends no reply.
	    return handled;
	}
	
	public void scan() {
		Intent intentScan = new Intent(cordova.getActivity(), CaptureActivity.class);
		intentScan.setAction("com.google.zxing.lib.SCAN");
		intentScan.addCategory(Intent.CATEGORY_DEFAULT);
		intentScan.putExtra("SCAN_FORMATS","QR_CODE");
		intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
		
		// Passing this plugin routes the activity's result back to its own onActivityResult.
		cordova.startActivityForResult(this, intentScan, REQUEST_CODE);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                JSONObject ob = new JSONObject();
                try {
					ob.put("text", contents);
				} catch (JSONException e) {

				}
                PluginResult res = new PluginResult(Status.OK, ob);
                callback.sendPluginResult(res);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject ob = new JSONObject();
                try {
					ob.put("cancelled", 1);
				} catch (JSONException e) {
				}
                // A cancel is sent with OK status, not ERROR, so callers must look for the
                // "cancelled" key.
                PluginResult res = new PluginResult(Status.OK, ob);
                callback.sendPluginResult(res);
            } else {
                PluginResult res = new PluginResult(Status.ERROR);
                callback.sendPluginResult(res);
            }
        }
    }
}
