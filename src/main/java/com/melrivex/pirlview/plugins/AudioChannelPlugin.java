/*
 * Drives a fixed set of AudioChannel players from page script. initialize creates the channels and
 * starts a once-a-second loop that pushes each channel's url, elapsed time and amount to
 * window.af.audioChannel._updateDisplay. execute then routes add, clear, pause, resume, volume,
 * pan and fade calls to a channel by index. Most channel changes are posted to the handler from
 * PirlActivity.getHandler() and run later, so initialize must come first. The plugin also listens
 * to the channels, forwarding end of playback to af.audioChannel._didReachEnd, and passes activity
 * pause, resume and destroy on to every channel.
 */
package com.melrivex.pirlview.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import com.melrivex.pirlview.activities.PirlActivity;
import com.melrivex.pirlview.plugins.AudioChannel.AudioChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioChannelPlugin extends CordovaPlugin implements AudioChannel.AudioChannelListener {

	public static final String TAG="AudioChannelPlugin";
	/**
	 * Base URL of the activity, set by initialize; relative audio urls are resolved under its
	 * content folder.
	 */
	private String _rootFolder = "";	
	private Handler handler;
	/**
	 * Cleared by onDestroy so the display loop stops rescheduling itself.
	 */
	boolean active=true;
	boolean initialized=false;
	AudioChannel []channels=null;
	/**
	 * Overwritten at the start of every execute call, so it always holds the most recent call's
	 * callback.
	 */
	CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		
		this.callbackContext = callbackContext;
		
		try {
			if (action.equals("initialize")) {
				initialize(args.getInt(0));
				return true;
			} else if (action.equals("add")) {
				int channel=0;
				String url="";
				JSONObject options = new JSONObject();
				// With fewer than two arguments, channel 0 and an empty url are used, and the
				// empty url resolves to the content folder itself.
				if(args.length()>1){
					channel = args.getInt(0);
					url = args.getString(1);
				}
				if(args.length()>2){
					options = args.getJSONObject(2);
				}
				// bundled asset --> kept whole for the asset check
				// fully qualified file---> strip prefix
				// leading slash --> file on device
				// relative url: resolve against content folder
				String fullUrl;
				if(url.startsWith("file:///android_asset/")){
					fullUrl = url;
				} else if(url.startsWith("file://")){
					fullUrl = url.substring(7);
				} else if(url.startsWith("/")){
					fullUrl = url;	
				} else {				
					fullUrl =_rootFolder+"/content/"+url;
				}				
				// Both the resolved path and the url as given are passed on; the latter is what
				// error dialogs show and what the channel receives as the original url.
				add(channel,fullUrl,url,options);
				return true;		
			} else if (action.equals("clear")) {
				clear(args.getInt(0));
				return true;
			} else if (action.equals("pause")) {
				pause(args.getInt(0));
				return true;				
			} else if (action.equals("resume")) {				
				resume(args.getInt(0));
				return true;
			} else if (action.equals("setCrossFadeTimes")) {				
				setCrossFadeTimes(args.getInt(0), args.getDouble(1), args.getDouble(2));
				return true;
			} else if (action.equals("setChannelVolume")) {
				setChannelVolume(args.getInt(0), args.getDouble(1));				
				return true;			
			} else if (action.equals("setChannelPan")) {
				setChannelPan(args.getInt(0), args.getDouble(1));
				return true;
			} else if (action.equals("getStatus")) {
				// Runs on the calling thread, unlike most other actions, so the reply is sent
				// before execute returns.
				JSONObject ob = getStatus(args.getInt(0));
				if(ob!=null) {
					callbackContext.success(ob);
				} else {
					callbackContext.error("Empty status");
				}
				return true;				
			}
		}catch(JSONException e) {
			// Any missing or mistyped argument ends here with an error reply and false.
			callbackContext.error("Invalid arguments");
			return false;
		}
		return false;
	}
	private AudioChannel get(int i) {
		// Out-of-range indices give null, and every caller skips its work in that case.
		if(i<0 ||  i>=channels.length) {
			return null;
		}
		return channels[i];
	}

	Runnable updateDisplay; 
	
    /**
     * Builds a JavaScript array literal by hand, one object per channel, with a leading comma from
     * the second entry on; e.g. two channels give
     * [{url:"a",elapsed:1.5,amount:0.25},{url:"b",elapsed:0.0,amount:0.0}]. Double quotes in urls
     * are backslash-escaped so they do not end the string literal.
     */
    private void sendDisplayUpdate() {
    	
    	String toSend = "";
		for(int i=0;i<channels.length;i++){
	    	AudioChannel ac = channels[i];
	    	String safeURL = ac.getCurrentUrl().replace("\"","\\\"");
	    	double elapsedTime = ac.getElapsedTime();
	    	double elapsedAmount = ac.getElapsedAmount();
	    	String line;
	    	if(i==0){
	    		line = "{url:\""+safeURL+"\",elapsed:"+elapsedTime+",amount:"+elapsedAmount+"}";
	    	} else {
	    		line = ",{url:\""+safeURL+"\",elapsed:"+elapsedTime+",amount:"+elapsedAmount+"}";	    			
	    	}
	   		toSend+=line;
		}
		webView.sendJavascript("window.af.audioChannel._updateDisplay(["+toSend+"])");
	
		
	}
	
    private void initialize(int numberChannels) {	    	
    	// A second call keeps the existing channels and the running loop, logs a message, and only
    	// refreshes _rootFolder.
    	if(!initialized) {
		   	channels = new AudioChannel[numberChannels];
		   	for(int i=0;i<channels.length;i++) {
		   		channels[i] = new AudioChannel(cordova.getActivity());
		   		channels[i].setAudioChannelListener(this);
		   	}
			handler = PirlActivity.getHandler();
	    	// Each run sends an update and reschedules itself 1000 ms later, giving a one-second
	    	// loop that ends at the first run after active becomes false.
	    	updateDisplay = new Runnable(){
				@Override
				public void run() {
					if(active) {						
						sendDisplayUpdate();
						handler.postDelayed(updateDisplay,1000);
					}
				}
	    	};
			handler.postDelayed(updateDisplay, 1000);
			
			
    	} else {
    		Log.i(TAG, "AudioChannelPlugin already initialized");
    	}
    	
    	initialized = true;
        _rootFolder  = ((PirlActivity) cordova.getActivity()).getBaseUrl();	  
    }
    
    /**
     * Unlike the other setters, this runs directly on the calling thread instead of being posted
     * to the handler.
     */
    private void setCrossFadeTimes(int channel, double in, double out) {
    	AudioChannel c = get(channel);
    	if(c!=null) {
    		c.setCrossFadeTimes(in,out);
    	}
    }
    
    private void resume(final int channel) {
    	// Posted to the handler, so the channel resumes after execute has already returned true;
    	// pause below works the same way.
    	handler.post(new Runnable() { 
            public void run() {		
				Log.i(TAG,"resume "+channel);
				AudioChannel c = get(channel);
				if(c!=null) {
					c.resume();
				}    		
			}
		});
	}
    
    private void pause(final int channel) {
		handler.post(new Runnable() { 
            public void run() {		
				Log.i(TAG,"pause "+channel);
				AudioChannel c = get(channel);
				if(c!=null) {
					c.pause();
				}
			}
		});    	
    }

    
    private void fileNotFound(final String originalUrl) {
		// Shows a dismiss-only alert that names the url as the page gave it, not the resolved
		// path.
		final AlertDialog alertDialog = new AlertDialog.Builder(cordova.getActivity()).create();
		alertDialog.setTitle("Can't find audio");
		alertDialog.setMessage("The audio "+originalUrl+" could not be opened");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	            alertDialog.dismiss();
	      }
	    });
		alertDialog.show();
    }
    
    /**
     * Checks that the audio can be opened before touching the channel; when it cannot,
     * fileNotFound shows an alert and the channel keeps what it had.
     */
    private void add(int channel, String url, String originalUrl, JSONObject options) {
    	
    	final int channelReal = channel;
    	final String urlReal = url;
    	final String originalReal = originalUrl;
	    final JSONObject opt = options;
				
		handler.post(new Runnable() { 
            public void run() {
            	// bundled asset: check it can be opened
				if(urlReal.startsWith("file:///android_asset/")) {
					String path = urlReal.replace("file:///android_asset/","");
					InputStream st = null;
					try {
				        AssetManager assetMgr = cordova.getActivity().getResources().getAssets();
					    // Opening the stream is the whole check; the finally block closes it again
					    // whether or not the open succeeded.
					    st = assetMgr.open(path);
					}catch(IOException e){
						fileNotFound(originalReal);
						return;
				
					} finally {
						if(st!=null) {
							try {
								st.close();
							} catch (IOException e) {}
						}
					}
				} else {			
					// local file: must strip file:// or things will not work
					String fileUrl = urlReal;
					if(fileUrl.startsWith("file://")) {
						fileUrl = fileUrl.substring(7);
					}
					
					// local file: check it exists before loading so a missing file is reported
					File file  = new File(fileUrl);
					if(!file.exists()){
						fileNotFound(originalReal);
						return;
					}
				}

			
	            try {	
					// toString(4) pretty-prints the options and can throw JSONException, which
					// only skips this log line.
					Log.i(TAG,"add "+channelReal+","+urlReal+","+opt.toString(4));
				} catch (JSONException e) {}
				
				AudioChannel c = get(channelReal);
				if(c!=null) {
				
					// Each option keeps its default (false, or volume 1.0) when the key is missing
					// or has the wrong type, because getBoolean and getDouble throw and the catch
					// discards the error.
					boolean loop = false; 
					try {
						loop = opt.getBoolean("loop");
					} catch(JSONException e) {}
		
					boolean alwaysFadeIn = false; 
					try {
						alwaysFadeIn = opt.getBoolean("alwaysFadeIn");
					} catch(JSONException e) {}
					
					boolean alwaysPlayFromStart = false; 
					try {
						alwaysPlayFromStart = opt.getBoolean("alwaysPlayFromStart");
					} catch(JSONException e) {}

					double volume = 1.0;
					try {
						volume = opt.getDouble("volume");
					} catch(JSONException e) {}

					 c.add(urlReal, originalReal, loop, alwaysFadeIn, volume, alwaysPlayFromStart);
				   	 // Pushes an immediate display update rather than waiting up to a second for
				   	 // the loop.
				   	 sendDisplayUpdate();
				}
            }
         });
    }
    
    private void clear(int channel) {
	
    	final int channelReal = channel;
        // Clears the channel on the handler thread and then refreshes the display at once.
        handler.post(new Runnable() { 
            public void run() {		
				Log.i(TAG,"clear "+channelReal);
				AudioChannel c = get(channelReal);
				if(c!=null) {
					c.clear();
					sendDisplayUpdate();
				}
			}
		});
    }
    private void setChannelPan(int channel, double pan) {
   
    	final int channelReal = channel;
    	final double panReal = pan;
        handler.post(new Runnable() { 
            public void run() {		
				Log.i(TAG,"setChannelPan"+channelReal);
				AudioChannel c = get(channelReal);
				// Pan values outside -1.0 to 1.0 are ignored without any reply to the page.
				if(c!=null && panReal>= -1.0 && panReal <= 1.0) {
					c.setPan(panReal);
				}
			}
		});

    }
    private void setChannelVolume(int channel, double volume) {

    	final int channelReal = channel;
    	final double volumeReal = volume;
        handler.post(new Runnable() { 
            public void run() {		
				Log.i(TAG,"setChannelVolume"+channelReal);
				AudioChannel c = get(channelReal);
				// The volume must lie between 0.0 and 1.0 or the call is ignored silently.
				if(c!=null && volumeReal>= 0.0 && volumeReal <= 1.0) {
					c.setChannelVolume(volumeReal);
				}
			}
		});

    }
    private JSONObject getStatus(int channel) {
    	JSONObject status = null;
		Log.i(TAG,"getStatus"+channel);
		AudioChannel c = get(channel);
		if(c!=null) {
			status = new JSONObject();
			try {
				status.put("url", c.getCurrentUrl());
			} catch (JSONException e) {}
			try {
				status.put("elapsed", c.getElapsedTime());
			} catch (JSONException e) {}
			try {
				status.put("amount", c.getElapsedAmount());
			} catch (JSONException e) {}
			try {
				status.put("isPaused", c.getIsPaused());
			} catch (JSONException e) {}
			return status;
		}
		return null;
	}
	
	@Override
	public void onAudioPlaybackFinished(String url) {	
		// Double quotes are backslash-escaped so the url stays inside the string literal of the
		// script.
		String safeURL = url.replace("\"","\\\"");
		String command = "af.audioChannel._didReachEnd(\""+safeURL+"\");";
		webView.sendJavascript(command);
	}
		
	public void onPause() {
		// These lifecycle calls iterate the channels array directly, so they rely on initialize
		// having created it.
		for(AudioChannel ac : channels) {
			ac.onPause();
		}
	}
	public void onResume() {
		for(AudioChannel ac : channels) {
			ac.onResume();
		}	
	}
	@Override
	public void onDestroy() {
		// Clearing active stops the display loop at its next run; the channels are then destroyed
		// one by one.
		active=false;

		for(AudioChannel ac : channels) {
			ac.destroy();
		}
		
	}
}
