/*
 * Plays a video from the app's content folder in a separate full-screen activity and reports the
 * outcome to JavaScript. "play" resolves the path against the activity's content URL, starts a
 * landscape or portrait video activity for a result, and keeps the callback. When that activity
 * returns, `onActivityResult` maps its result code to success or error. "stop" and a new "play"
 * send a control intent to the running video activity, tracked through the `videoPlaying` flag.
 */
package com.melrivex.pirlview.plugins;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.melrivex.pirlview.R;
import com.melrivex.pirlview.activities.PirlActivity;
import com.melrivex.pirlview.activities.VideoActivity;
import com.melrivex.pirlview.activities.VideoActivityLandscape;
import com.melrivex.pirlview.activities.VideoActivityPortrait;

import java.io.File;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerPlugin extends CordovaPlugin {

	private static final String TAG = "VideoPlayerPlugin";
	
	/**
	 * The callback from the latest "play" call; `onActivityResult` answers it later.
	 */
	private CallbackContext callbackContext;

	private String originalVideoUrl;
	private String actualVideoUrl;
	private String finished;
	private boolean videoPlaying;
	/**
	 * The video activity that the latest "play" started; "stop" and "cancel" go to it.
	 */
	private Class<? extends VideoActivity> videoActivityClass;
	/**
	 * Incremented before each launch, so the first video uses 2 and the next 3. A result carrying
	 * an older code belongs to a replaced video and is ignored.
	 */
	private int requestCode = 1;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		Log.i(TAG, "execute action " + action + " args:" + args.toString());

		try {
			if (action.equals("play")) {
				
				// Video path relative to the content folder

				this.originalVideoUrl = args.getString(0);
				
				// Resolve it against the activity's content URL

				this.actualVideoUrl = ((PirlActivity) this.cordova.getActivity()).getContentUrl() + "/" + originalVideoUrl;

				JSONObject options = args.getJSONObject(1);

				playVideo(this.actualVideoUrl, options);

				PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true); // Keep callback
				// The callback is stored rather than answered, so the play outcome can be reported
				// when the video activity returns.
				this.callbackContext = callbackContext;

				return true;
			} else if(action.equals("stop")) {
				// Resolved as "play" resolves its path.
				String stopFilePath = ((PirlActivity) this.cordova.getActivity()).getContentUrl() + "/"
						+ args.getString(0);
				
				Log.i(TAG, "Stop video ("+stopFilePath+")");
				
				this.stopVideo(stopFilePath);
				
				return true;
			}
		} catch (JSONException e) {
			// After reporting bad arguments, control falls through to return false.
			callbackContext.error("Arguments are invalid");
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCodeIn, int resultCode, Intent intent) {
		super.onActivityResult(requestCodeIn, resultCode, intent);

		Log.i(TAG, "Activity completed with requestCode " + requestCodeIn + " resultCode " + resultCode);

		if(requestCodeIn == requestCode) 
		{
			Log.i(TAG, "Video has stopped playing");
			// The flag is cleared for any result with the current code, so a later stop or play
			// does not target a closed activity.
			this.videoPlaying = false;

			switch (resultCode) {
			case VideoActivity.RESULT_VIDEO_COMPLETED:
				Log.i(TAG, "Video completed");
				Log.i(TAG, "Trying to run javascript " + this.finished);

				this.callbackContext.success("finished");
				break;
			case VideoActivity.RESULT_VIDEO_STOPPED:
				Log.i(TAG, "Video was stopped by the user");
				this.callbackContext.success("cancelled");
				break;
			case VideoActivity.RESULT_VIDEO_ERROR:
				// The error result must carry an intent with "error" and "url" extras; only the
				// file name part of the URL appears in the message.
				String message = intent.getExtras().getString("error");
				String videoFile = intent.getExtras().getString("url");

				File f = new File(videoFile);

				String fileMessage = String.format(cordova.getActivity()
						.getString(R.string.cannot_play_video),
						f.getName(), message);

				Toast.makeText(cordova.getActivity(), fileMessage,
						Toast.LENGTH_LONG).show();

				this.callbackContext.error(fileMessage);
				break;
			default:
				break;
			}

		}
		else
		{
			// Result of an earlier video activity
			Log.i(TAG, "Activity completed with unknown requestCode, probably an old video that just finished. That should be fine..");
		}
	}

	private void stopVideo(String stopFilePath) {
		Log.i(TAG, "Stopping video");
		
		// A stop is only sent while a video launched by this plugin is believed to be playing.
		if(this.videoPlaying) {
			
			Intent myIntent = new Intent(this.cordova.getActivity(), this.videoActivityClass);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // prevents multiple videoactivity instances to be created
			myIntent.putExtra("action", "stop");
			myIntent.putExtra("url", stopFilePath);			
			this.cordova.getActivity().startActivity(myIntent);	
		} else {
			Log.i(TAG, "Can't stop a video as none are playing");
		}
	}
	
	public void playVideo(String url, JSONObject options) {
		 
		Log.i(TAG, "starting VideoActivity...");
		
		// cancel any currently playing videos
		if(this.videoPlaying) {
			Intent myIntent = new Intent(this.cordova.getActivity(), this.videoActivityClass);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // prevents multiple videoactivity instances to be created
			myIntent.putExtra("action", "cancel");
			this.cordova.getActivity().startActivity(myIntent);				
		}
		
		this.videoPlaying = true;

		String orientation = options.optString("orientation", "landscape");
		Log.i(TAG, "The orientation of the PhonegapActivity is " + orientation);

		Class<? extends VideoActivity> toStart;
		// Any orientation other than exactly "landscape", including "portrait" or a typo, starts
		// the portrait activity.
		if (orientation.equals("landscape"))
			toStart = VideoActivityLandscape.class;
		else
			toStart = VideoActivityPortrait.class;
		this.videoActivityClass = toStart;
		
		Intent myIntent = new Intent(this.cordova.getActivity(), toStart);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); // keep the video activity out of the back stack
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // no transition animation
		myIntent.putExtra("url", url);
		// The "controls" extra is the inverse of `hideControls`: it is true unless `hideControls`
		// is true.
		myIntent.putExtra("controls", !options.optBoolean("hideControls", false));

		requestCode++;
		
		Log.i(TAG, "Starting VideoPlayer with request code " + requestCode);
		this.cordova.startActivityForResult(this, myIntent, requestCode);
	}

}
