package com.melrivex.pirlview.plugins.audiofix;

import android.util.Log;

import com.melrivex.pirlview.activities.PirlActivity;

import org.apache.cordova.AudioHandler;
import org.apache.cordova.FileHelper;

/**
 * Overrides the audio handler as url stems are not supported in audio files
 *
 */
public class AudioHandlerFix extends AudioHandler {
	private static final String TAG = "BV.AudioHandlerFix";

	@Override
	public void startPlayingAudio(String id, String file) {

		Log.i(TAG, "startPlayingAudio: url stem "+file);
		
		// The file argument arrives as a path relative to the activity's base URL, so the base is
		// prefixed first.
		String baseUrl = ((PirlActivity) cordova.getActivity()).getBaseUrl();
		file = baseUrl + "/" +file;
		
		// if we're using local media we need to strip the file protocol
		file = FileHelper.stripFileProtocol(file);

		Log.i(TAG, "startPlayingAudio: full url "+file);

		// The stripping has to happen before the handler gets the file, since it is then given a
		// plain path.
		super.startPlayingAudio(id, file);
	}
}
