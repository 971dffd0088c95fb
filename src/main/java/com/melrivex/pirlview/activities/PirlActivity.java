package com.melrivex.pirlview.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrivex.pirlview.commands.PlayerInterface;
import com.melrivex.utils.ProjectJSON;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;

/**
 * Cordova host activity that loads index.html from the "directory" extra and scales the page to
 * the screen.
 */
public class PirlActivity extends DroidGap {

    private static final String TAG = "PirlActivity";
    private String baseUrl;
    private String configData;
    protected boolean fullscreen;
    protected String orientation;

    protected boolean showSplashScreen = false;

    protected ImageView loadingImage;
    protected RelativeLayout loadingLayout;

    protected double horizontalScale = 1.0;
    protected double verticalScale = 1.0;

    // this is a static handler that is accesible by pirls
    private static Handler handler = new Handler();

    private JSONObject projectJson;

    protected Activity ctx;
    private String queryString;

    public String getOrientation() { return this.orientation; }

    public boolean isFullScreen() { return fullscreen; }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getContentUrl() { return baseUrl+"/content"; }

    public static Handler getHandler() { return handler; }

    @Override
    public boolean dispatchTrackballEvent ( MotionEvent ev ) {
        // swallow all trackball events
        Log.d(TAG, "killed trackballevent..");
        // Returning true marks the trackball event as consumed, so it never reaches the web view.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so code that runs during that call can already use it.
        ctx = this;

        super.onCreate(savedInstanceState);

        init();
        appView.addJavascriptInterface(new PlayerInterface(this), "PirlPlayer");

        appView.clearCache(true);

        // Set the timeout to 60 seconds
        super.setIntegerProperty("loadUrlTimeoutValue", 60000);

        // The URL to load
        baseUrl = getIntent().getExtras().getString("directory");
        queryString = getIntent().getExtras().getString("query");
        configData = getIntent().getExtras().getString("configData");

        // read the orientation & fullsize options from the project json (stored in the resources).
        projectJson = ProjectJSON.readProjectJSON( this, baseUrl);
        if( projectJson != null ) {
            orientation = projectJson.optString("orientation");
            // optString returns an empty string, never null, for a missing key, so a missing value
            // gives false.
            fullscreen = projectJson.optString("fullscreen") != null ? projectJson.optString("fullscreen").equals("true") : false;
        }


        // this assures we display the WHOLE screen (and no zooming needed)
        // by setting the starting zoom level
        float width = this.getResources().getDisplayMetrics().widthPixels;
        float height = this.getResources().getDisplayMetrics().heightPixels;

        // Anything other than null, empty or "portrait" takes the landscape branch.
        if( orientation != null && !orientation.equals("") && !orientation.equals("portrait") ){

            if( !fullscreen) {
                // Ok, for some reason we need to take off the status bar height as it appears the initial height
                // doesnt include it. So, if the status bar is showing, we need to shrink the height.
                int resId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    height -= this.getResources().getDimensionPixelSize(resId);
                } else {
                    Log.e(TAG, "Failed to get the status bar height.");
                }
            }

            // Ok, note that fullscreen will actually be width x height, but with it not including the status bar,
            // so scale according to this
            int origW = 480;
            int origH = (fullscreen) ? 320 : 300;
            // Percent scale rounded to nearest: a height of 600 against 300 gives 200.
            int percentOriginalHeight = (int) (height/origH * 100.0 + 0.5);
            int percentOriginalWidth = (int) (width/origW * 100.0 + 0.5);
            // If the height-based scale would push the page wider than the screen, the width-based
            // scale is used instead.
            if( origW * percentOriginalHeight/100.0 > width ){
                Log.i(TAG,".. scaling to fit vertical will be too large. Switching to horizontal");
                percentOriginalHeight = percentOriginalWidth;
                Log.i(TAG,"Setting initial scale to "+percentOriginalHeight+" (based on horizontal)");
                appView.setInitialScale(percentOriginalHeight);
            } else {
                Log.i(TAG,"Setting initial scale to "+percentOriginalHeight+" (based on vertical)");
                appView.setInitialScale(percentOriginalHeight);
            }

        } else {
            // Portrait scales by width alone against a 320 px design: a width of 720 gives 225.
            int origW = 320;
            int percentOriginalWidth = (int) (width/origW * 100.0 + 0.5);
            Log.i(TAG,"Setting initial scale to "+percentOriginalWidth+" (based on horizontal)");
            appView.setInitialScale(percentOriginalWidth);
        }

        loadUrl();

    }

    /**
     * Returns 0 if the platform has no status bar dimension.
     */
    public int getStatusBarHeight() {
          int result = 0;
          int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
          if (resourceId > 0) {
              result = getResources().getDimensionPixelSize(resourceId);
          }
          return result;
    }


    protected void loadUrl() {
        if (baseUrl != null) {
            String url = baseUrl + "/index.html";
            if (queryString != null && queryString.length() > 0) {
                url += "?" + queryString;
            }

            Log.i(TAG, "Loading pirl at " + url);
            // Only spaces are encoded; other characters in the path or query are passed as they
            // are.
            url = url.replaceAll(" ", "%20");

            if (showSplashScreen) {
                // The second argument is how long, in milliseconds, the splash screen is shown.
                super.loadUrl(url, 10000);
            } else {
                super.loadUrl(url);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        // Give the web view's rendering high priority
        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }

    public String getConfigData() {
        return configData;
    }


    /**
     * Returns {width, height} of the root view, or null when no base URL is set; before layout
     * both are 0.
     */
    public int[] getScreenSize() {

        if (baseUrl != null) {
            int[] size = new int[2];
            size[0] = root.getMeasuredWidth();
            size[1] = root.getMeasuredHeight();
            Log.i(TAG, "SCREEN SIZE IS " + size[0] + "x" + size[1]);
            return size;
        } else {
            return null;
        }
    }

    public double getWebViewZoomScale() {
        return appView.getScale();
    }

}
