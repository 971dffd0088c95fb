/*
 * Handles app-level Cordova actions sent from page script: execute dispatches on the action name
 * to report the project version, hold or release a full wake lock, report a scaled screen size,
 * show a text prompt, log through the activity or finish it. The wake lock lives in a static field
 * shared by all instances, created lazily by getLock and dropped on allowSleep or onDestroy.
 * Screen size and the prompt are posted to the handler from PirlActivity.getHandler(), which
 * execute fetches on first use, and they answer through the CallbackContext later. Of the
 * remaining actions, version replies at once and the others send no reply.
 */
package com.melrivex.pirlview.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.melrivex.pirlview.activities.PirlActivity;
import com.melrivex.utils.ProjectJSON;
import com.melrivex.utils.UIUtils;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPlugin extends CordovaPlugin {
	public static final String TAG="AppPlugin";
	/**
	 * Null means no lock is held; acquireStaticLock acquires only while it is null and
	 * releaseStaticLock sets it back to null, so at most one acquire is outstanding at a time.
	 */
	private static PowerManager.WakeLock lockStatic=null;
    private static String LOCK_NAME_STATIC="AppPluginWakeLock";
    private Handler handler=null;
    
    public static void acquireStaticLock(Context context) {
        
        // Repeated preventSleep calls while a lock is held do nothing, so a single allowSleep is
        // enough to release it.
        if(lockStatic==null) {
        	Log.i(TAG,">>>>>>>>> ACQUIRING WAKE LOCK");
    		getLock(context).acquire();
        }
    }

    public static void releaseStaticLock(Context context) {
    	if(lockStatic != null) {
        	Log.i(TAG,">>>>>>>>> RELEASING WAKE LOCK");
    		getLock(context).release();
    	}
    	// Clearing the field means the next acquire builds a fresh lock through getLock.
    	lockStatic = null;
    }

    /**
     * Synchronized on the class so two callers cannot each create a lock; it returns the existing
     * lock while one is held.
     */
    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            
            // keeps screen and keyboard fully on
            lockStatic = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, LOCK_NAME_STATIC);
            // With reference counting each acquire needs a matching release; the null guards in
            // acquire and release keep the count at one.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }
        
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases any held lock when the plugin is destroyed so the screen is not kept on
		// afterwards.
		releaseStaticLock(cordova.getActivity());
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// The handler is needed by screenSize and promptForText, and both are reached only through
		// this method, so fetching it here on first use is enough.
		if(handler==null) {
			handler = PirlActivity.getHandler();
		}

		if (action.equals("version")) {
            callbackContext.success(version());
        } else if (action.equals("preventSleep")) {
        	preventSleep();
        	
        } else if (action.equals("allowSleep")) {
        	allowSleep();
               	
    	} else if(action.equals("screenSize")) {
    		screenSize(callbackContext);
            	
        } else if(action.equals("promptForText")) {
        	try {
	        	// Arguments are title, initial value and a password flag; a missing or mistyped
	        	// argument is only logged, the callback gets no reply, and true is still returned.
	        	promptForText(args.getString(0),args.getString(1), args.getBoolean(2), callbackContext);
        	} catch(JSONException e) {
        		Log.i(TAG, "wrong args for promptForText");
        	}
        } else if(action.equals("log")) {
            	log(args.optString(0,""));
        } else if(action.equals("quit")) {
                quit();            
        } else {
            // Unknown actions return false so Cordova treats them as unhandled; every handled
            // action returns true.
            return false;
        }
        return true;
	}
	
	/**
	 * Reads the project JSON under the activity's base URL and returns package.version, falling
	 * back to 0.0 when the file, the package object or its version is missing.
	 */
	private String version() {
        String rootFolder  = ((PirlActivity) cordova.getActivity()).getBaseUrl();
        JSONObject p = ProjectJSON.readProjectJSON(cordova.getActivity(), rootFolder);
        if(p!=null) {
        	JSONObject pack = p.optJSONObject("package");
        	if(pack!=null) {
        		String s = pack.optString("version", null);
    			if(s!=null) {
    				return s;
    			}
    		}
    	}
    	return "0.0";
	}
	

    private void preventSleep() {
        acquireStaticLock(cordova.getActivity());

    }
    
    private void allowSleep() {
        releaseStaticLock(cordova.getActivity());
   
    }
	
	private void log(String message) {
		
		// Messages are dropped when the hosting activity is not a PirlActivity.
		if(cordova.getActivity() instanceof PirlActivity) {
			((PirlActivity) cordova.getActivity()).log(message);
		}
	}


    /**
     * Converts the pixel size from getScreenSize into page units on the handler thread. Portrait
     * pages are 320 wide, with the height scaled by the same ratio. Landscape pages are 480 wide,
     * with the height divided by the web view zoom.
     */
    private void screenSize(final CallbackContext callbackContext) {
    	handler.post(new Runnable() {
            @Override
            public void run() {
            	 PirlActivity pirlActivity = (PirlActivity) cordova.getActivity();
            	 int[] sz = pirlActivity.getScreenSize();
                if(sz==null) {
                	// No callback reply is sent in this case.
                	Log.i(TAG, "Failed to get screen size...?");
                } else {            		
					if(sz[1] > sz[0]) {
                		// portrait: scale to a 320-wide page
                		sz[1] = (int)((320.0/sz[0]) * sz[1]);
                		sz[0] = 320;
                	} else {
						// landscape: 480 wide, height scaled by the web view zoom
						double scale = pirlActivity.getWebViewZoomScale();
						// E.g. a 1280x720 screen with a zoom scale of 1.5 gives height 720/1.5 =
						// 480 and width 480.
						double finalHeight =  (sz[1]/scale);
						
						sz[0]=480;
        				sz[1]=(int) finalHeight;
                	}
                	JSONObject o = new JSONObject();
					try {
						o.put("width", sz[0]);
						o.put("height", sz[1]);
					} catch (JSONException e) {	
						callbackContext.error("Can't read screen size");
					}
	            	callbackContext.success(o);
				}
            }   		
    	});
	}
    
    private void quit() {
    	Log.i(TAG, "Quitting app..");
		// RESULT_OK is set before finishing so an activity that started this one for a result sees
		// success.
		cordova.getActivity().setResult(Activity.RESULT_OK);
		cordova.getActivity().finish();
    }
    
    /**
     * Builds and shows the dialog inside a runnable posted to the handler, so the caller returns
     * before the user answers. Ok replies with {value}, while Cancel and back both reply with
     * value "" and cancelled true. All three hide the keyboard.
     */
    public void promptForText(final String title, final String value, final boolean isPassword, final CallbackContext callbackContext) {

    	handler.post(new Runnable() {
            @Override
            public void run() {
		    	// Password values are left out of the log, here and in the Ok handler.
		    	Log.i(TAG,"promptForText "+title+","+(isPassword ? "" : value));
		    	final Activity activity = cordova.getActivity();
		        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		        alert.setTitle(title);
		        final EditText input = new EditText(activity);
		        input.setText(value);
		       
		        input.setSelectAllOnFocus(true);
		        if(isPassword) {
		        	Log.i(TAG, "using a password field");
					// The password input type masks characters as they are typed.
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
		        input.setOnKeyListener(new View.OnKeyListener() {
		            public boolean onKey(View v, int keyCode, KeyEvent event) {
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
		        		if(!isPassword) {
		        			Log.i(TAG, "User inputted "+value);
		        		}
		        		JSONObject res = new JSONObject();
						try {
							res.put("value", value);
			        		callbackContext.success(res);
						} catch (JSONException e) {
						}		        		
		        		UIUtils.hideKeyboard(activity, input);
		        	}
		        });
		        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		JSONObject res = new JSONObject();
		        		try {
							res.put("value", "");
							res.put("cancelled", true);
			        		callbackContext.success(res);
						} catch (JSONException e) {}
		        		UIUtils.hideKeyboard(activity, input);
		        	}
		        });
		        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
		        		JSONObject res = new JSONObject();
		        		try {
							res.put("value", "");
							res.put("cancelled", true);
			        		callbackContext.success(res);
						} catch (JSONException e) {}
		        		UIUtils.hideKeyboard(activity, input);
		        	}
		        });
		        alert.show();
		        UIUtils.showKeyboard(activity);			
			}
		});
	}
}
