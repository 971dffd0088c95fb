/*
 * Configures the shared web-content activity to show the splash drawable, keep the loading dialog
 * visible, and load pages from the bundled asset www folder.
 */
package com.melrivex.freezedried;

import android.os.Bundle;
import android.util.Log;

import com.melrivex.pirlview.R;
import com.melrivex.pirlview.activities.PirlActivity;

public class FreezeDriedPirlActivity extends PirlActivity {

	final private String TAG = "FreezeDriedPirlActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showSplashScreen = true;
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.setBooleanProperty("hideLoadingDialogOnPage", false);
		Log.i(TAG, "Created");
		// Must come before super.onCreate, which reads this extra as the base URL and loads
		// index.html under it.
		getIntent().putExtra("directory", "file:///android_asset/www");
		super.onCreate(savedInstanceState);
	}
}
