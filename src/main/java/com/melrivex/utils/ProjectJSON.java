package com.melrivex.utils;

import android.content.Context;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds project.json in a project folder, which may sit in the app's assets or on the file system.
 */
public class ProjectJSON {
	/**
	 * Given the path to a project folder - look for the project json file there.
	 * Asset paths are read from the app's assets.
	 * @param projectPath
	 * @return the parsed project data, or null if it can't be read
	 */
	public static JSONObject readProjectJSON(Context ctx,String projectPath){
		JSONObject projectData = null;
		
		// handle asset paths
		String projectJSONString;
		if (projectPath.startsWith("file:///android_asset/")) {
			// The asset prefix is removed because the asset manager takes paths relative to the
			// assets root.
			String assetPath = projectPath.replace("file:///android_asset/", "");
			projectJSONString = Files.readStringFromAssetsFile(ctx, assetPath+"/project.json");
		}
		else { // local file handle
			// consistency check
			String strippedPath = projectPath;
			if(projectPath.startsWith("file://")){
				strippedPath = strippedPath.replace("file://", "");
			}
			File projectJSONFile = new File(strippedPath, "project.json");
			projectJSONString = Files.readStringFromFile(projectJSONFile);
		}
        
        // Null, an empty string and invalid JSON all end in a null result.
        if (projectJSONString != null && projectJSONString.length() > 0) {
        	try {
				projectData = new JSONObject(projectJSONString);
			} catch (JSONException e) {}
        }
        
		return projectData;
	}
}
