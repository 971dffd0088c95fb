/*
 * Landscape full-screen variant: after the shared setup, it clears the window flag that forces
 * non-full-screen display.
 */
package com.melrivex.freezedried;

import android.os.Bundle;
import android.view.WindowManager;

public class FreezeDriedPirlActivityLandscapeFullscreen extends FreezeDriedPirlActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
}
