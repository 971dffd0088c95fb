package com.melrivex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a splash screen for one second, then starts the next activity and by default finishes
 * itself.
 */
public abstract class AbstractSplashActivity extends Activity {

	// Pointer to context
	private Context ctx;
	/**
	 * Set to false in a subclass to keep the splash in the back stack after the next activity
	 * starts.
	 */
	protected boolean finishWhenNextStarted = true;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before any content view is set, so this runs ahead
		// of initContentView.
		if (isFullscreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		ctx = this;

		initContentView();

		// Start the next activity after one second
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Nothing starts once the user has left the splash, for example with back.
				if (AbstractSplashActivity.this.isFinishing())
					return;
				startNextActivity();
				if(AbstractSplashActivity.this.finishWhenNextStarted){
					AbstractSplashActivity.this.finish();	
				}
			}
		}, 1000);
	}

	/**
	 * Sets the content view of the activity
	 */
	protected abstract void initContentView();

	/**
	 * Start the next step
	 */
	protected abstract void startNextActivity();

	/**
	 * Returns true if this activity should run in fullscreen mode
	 */
	protected abstract boolean isFullscreen();

}
