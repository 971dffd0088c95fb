/*
 * Launch step that reads the bundled project JSON and uses its orientation and fullscreen values
 * to pick one of four web activities. It starts that activity without animation and then closes
 * itself. Reading, choosing and launching all happen inside onCreate before finish, so the splash
 * activity does not remain open.
 */
package com.melrivex.freezedried;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.melrivex.utils.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupSplashActivity extends Activity {

    final private String TAG = "StartupSplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Start the next activity
		startNextActivity();
		// Runs whether or not a next activity was started, so a JSON parse failure leaves nothing
		// launched.
		finish();
	}

	protected void startNextActivity() {

        // read the orientation & fullsize options from the project json (stored in the assets).

        String configDataString = Files.readStringFromAssetsFile( this, "www/project.json");
		String orientation = null;
		String fullscreen = null;
		// A missing or unreadable file leaves both values null, and the checks below treat null as
		// portrait and not fullscreen.
		if( configDataString != null ) {
			JSONObject json;
			try {
				json = new JSONObject( configDataString );
				try {
					orientation = json.getString("orientation");
				} catch (JSONException e) {
					orientation = "portrait";
				}
				try {
					fullscreen = json.getString("fullscreen");
				} catch (JSONException e) {
					fullscreen = "false";
				}
			} catch (JSONException e) {
				Log.e( TAG, "Failure to parse project json file "+e.toString() );
				e.printStackTrace();
				return;
			}
		}

		// Only exact lowercase matches count, so values such as "Landscape" or "TRUE" fall through
		// to portrait and windowed.
		boolean isLandscape = "landscape".equals(orientation);
		boolean isFullscreen = "true".equals(fullscreen);

		Class activityClass;
		if( isLandscape) {
			if( isFullscreen ) {
				activityClass = FreezeDriedPirlActivityLandscapeFullscreen.class;
			} else {
				activityClass = FreezeDriedPirlActivityLandscape.class;
			}
		} else {
			if( isFullscreen ) {
				activityClass = FreezeDriedPirlActivityPortraitFullscreen.class;
			} else {
				activityClass = FreezeDriedPirlActivityPortrait.class;
			}
		}
		Intent intent = new Intent(this, activityClass );
		intent.putExtra("directory", "file:///android_asset/www");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}



}
