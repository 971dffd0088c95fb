/*
 * Application subclass whose startup adds nothing beyond the platform's default behaviour.
 */
package com.melrivex.freezedried;

import android.app.Application;

public class FreezeDriedApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}


}
