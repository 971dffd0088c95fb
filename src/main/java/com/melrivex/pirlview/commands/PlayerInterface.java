/*
 * Gives page script access to the host PirlActivity: GPS state, the base folder and config data
 * come from the activity passed to the constructor. promptForText shows a text dialog and hands
 * the entered text back by running a named JavaScript function through activity.sendJavascript.
 * The promptActive flag is shared by the dialog and its three listeners so only one prompt is open
 * at a time. Page size and loading calls return fixed values or do nothing; openInWebBrowser opens
 * the url in the device's browser and quitPirl finishes the activity.
 */
package com.melrivex.pirlview.commands;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melrivex.pirlview.activities.PirlActivity;
import com.melrivex.utils.UIUtils;

public class PlayerInterface {
	private static final String TAG="PlayerInterface";

	private PirlActivity activity;	
	
	public PlayerInterface(PirlActivity activity) {
		this.activity = activity;
	}

	public boolean isGPSTurnedOn() {
		LocationManager service = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Reports whether the GPS provider is enabled in settings, not whether a position fix is
		// available.
		return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	protected String pirlBaseFolder;
	
	public String getPirlBaseFolder() {
		String base  = activity.getBaseUrl(); 
		Log.i(TAG, "PirlBaseFolder is "+base);
		return base;
	}
	public int getPageWidth() {
		return -1;
	}
	public int getPageHeight() {
		return -1;
	}

	public String getConfigData() {	
		String config = activity.getConfigData(); 
		Log.i(TAG, "Config data is "+config);
		return config;
	}
	public void loadingComplete() {
		// do nothing
	}
	public void openInWebBrowser(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	public void quitPirl() {
		activity.finish();
	}
	/**
	 * Set when a dialog opens and cleared by Ok, Cancel or onCancel (for example the back key);
	 * while it is true, further promptForText calls return without showing anything or calling
	 * back.
	 */
	boolean promptActive=false;
	public void promptForText(final String title, final String value, final String callbackFunctionName) {
		// The bridge calls from its own thread; the dialog and promptActive live on the UI thread.
		activity.runOnUiThread(new Runnable() { public void run() {
		if(!promptActive) {
			promptActive = true;  	        
	        
	        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	        alert.setTitle(title);
	        final EditText input = new EditText(activity);
	        input.setText(value);
	        input.setSelectAllOnFocus(true);
	        input.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                // Enter only hides the keyboard; returning true consumes the key, while every
	                // other key falls through to the field's normal handling.
	                if(keyCode == KeyEvent.KEYCODE_ENTER) {
	                	UIUtils.hideKeyboard(activity, input);
	                	return true;
	                } else {
	                	return false;	
	                }
	            }
	        });
	        alert.setView(input);
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		String value = input.getText().toString();
	        		Log.i(TAG, "User inputted "+value);
	        		
	        		// escape for use inside a JS string literal
	        		value = value.replace("\\", "\\\\");
	        		value = value.replace("\"", "\\\"");
	        		value = value.replace("\n", "\\n");
	        		
	        		// The replacements above escape backslashes first so the backslashes added for
	        		// quotes and newlines are not doubled; e.g. the input a"b with callback cb
	        		// produces the script cb("a\"b");.
	        		String js = callbackFunctionName + "(\""+value+"\");";
	        		Log.i(TAG, "... running JS "+js);
	        		activity.sendJavascript(js);
	        		
	        		UIUtils.hideKeyboard(activity, input);
	        		promptActive = false;
	        	}
	        });
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		UIUtils.hideKeyboard(activity, input);
	        		promptActive = false;
	        	}
	        });
	        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	@Override
	        	public void onCancel(DialogInterface dialog) {
	        		UIUtils.hideKeyboard(activity, input);
	        		promptActive = false;
	        		
	        	}
	        });
	          
	        alert.show();
			// Requests the soft keyboard once the dialog is shown; each of the three ways the
			// dialog closes hides it again.
			UIUtils.showKeyboard(activity);			
		}
		}});
	}
	

	
	
	
}
