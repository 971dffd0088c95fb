/*
 * Stores the application context in a static field during onCreate, so static helpers can reach it
 * without being passed a Context. getContext returns null before onCreate has run.
 */
package com.melrivex.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class MelrivexApplication extends Application {
	
	public static final String TAG = "MelrivexApplication";
	
   static Context context;

    public static Context getContext() {
        return context;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
     }
    
    public static String getVersion(){
    	
    	String version = "version unknown";
    	
    	try {
	        Context c = MelrivexApplication.getContext();
	        PackageManager pManager = c.getPackageManager();
	        // Any failure, such as a null context, is caught, and the method returns "version
	        // unknown".
	        PackageInfo pInfo = pManager.getPackageInfo(c.getApplicationInfo().packageName, PackageManager.GET_META_DATA);  
	    	version = pInfo.versionName;
    	} catch(Exception e){
    		// probably can't access the context
    	}
    	
    	return version;
    	
    }   
}
