/*
 * Keeps a download's state and URL as JSON in an info.json file inside the given directory. The
 * constructor loads the file, and each setter rewrites the whole file. If the file is missing or
 * unreadable as JSON, a default with state "incomplete" and an empty url is written at once. The
 * getters fall back to those same defaults when a key is absent.
 */
package com.melrivex.pirlview.plugins.Downloader.helpers;

import android.util.Log;

import com.melrivex.utils.Files;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoJson {
	private static final String INFO_FILENAME = "info.json";
	private static final String TAG = "InfoJson";
	File file;
	JSONObject json ;
	
	public InfoJson(String pirlDirectory){
		file = new File(pirlDirectory,INFO_FILENAME);
		
		String jsonString = Files.readStringFromFile(file);
		if(jsonString != null){
			try {
				// A parse failure leaves json null, so the default branch below overwrites the bad
				// file.
				json = new JSONObject(jsonString);
			} catch (JSONException e) {}
		}
		
		if(json == null){
			// make a default | new info.json
			Map<String, Object> defaultData = new HashMap<>();
			defaultData.put("state", "incomplete");
			defaultData.put("url", "");
			
			json = new JSONObject(defaultData);
			writeFile();
		}
	}
	
	public String getState(){
		String state = "incomplete";
		try {
			state = json.getString("state");
		} catch (JSONException e) {}
		return state;
	}
	public void setState(String state){
		try {
			json.put("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeFile();
	}
	
	public String getUrl(){
		String url = "";
		try {
			url = json.getString("url");
		} catch (JSONException e) {}
		return url;
	}
	public void setUrl(String url){
		try {
			json.put("url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeFile();
	}
	
	private void writeFile(){
		// A failed write is only logged, so the in-memory value can differ from the file on disk.
		if(!Files.writeTextToFile(file, json.toString())) Log.e(TAG,"Failed to write info.json file ");
	}
	
}
