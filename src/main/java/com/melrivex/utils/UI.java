package com.melrivex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

public class UI {
	
	private final static String TAG = "UI";
	
	/**
	 * Pop up a message to the user.
	 * 
	 * @param str The message.
	 */
	public static void alert(Context context, String str) {
		
		Toast msg = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		// The offsets are halved from the toast's defaults.
		msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
		
	}
	
	/**
	 * Returns the density bucket name of the device, "mdpi" if unknown.
	 */
	public static String getDPIString(){
		
		try{
			Context ctx = MelrivexApplication.getContext();
			
			// Densities not listed, such as xxhdpi, fall through to the "mdpi" default.
			switch(ctx.getResources().getDisplayMetrics().densityDpi){
			    case DisplayMetrics.DENSITY_LOW:
			        return "ldpi";
			    case DisplayMetrics.DENSITY_MEDIUM:
			        return "mdpi";
			    case DisplayMetrics.DENSITY_HIGH:
			        return "hdpi";
			    case DisplayMetrics.DENSITY_XHIGH:
			        return "xhdpi";
			}
		}catch(Exception e){
			// shhhh
		}
		
		Log.e(TAG, "Can't find the DPI of this device");
		return "mdpi"; // can't find resolution returning default
	}
	
	/**
	 * Given a size 16, 32, 64 for example we want to receive the pixel resolution for the current device.
	 */
	public static int getPixelSizeOfSizeInDevicePixels(float sizeInDP){
		
		// Uses the system metrics, so the value is the same whatever context the caller has.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		
		// Example: 16dp at 320 dpi gives 32 px; the result is cut down to an int, not rounded.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDP, metrics);
		
		
	}
	
	public static float getDevicePixelFromPixels(int pixelSize){
		
		// Scale relative to the 160 dpi baseline
		DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
		
		// Example: at 240 dpi the factor is 1.5, so 48 px becomes 32.
		float ppi = (float)displaymetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		
		return pixelSize / ppi;
	
	}
	
}
