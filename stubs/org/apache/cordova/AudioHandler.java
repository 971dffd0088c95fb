/*
 * Stand-in for the Cordova 2.x framework's AudioHandler (the "Media" service), written from this
 * app's calls: startPlayingAudio plays a file, or an /android_asset/ path from the app's assets,
 * with MediaPlayer, one player for each media id.
 */
package org.apache.cordova;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioHandler extends CordovaPlugin {
	private static final String TAG = "AudioHandler";
	private static final String ASSET_PREFIX = "/android_asset/";
	private final HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("startPlayingAudio")) {
			startPlayingAudio(args.getString(0), args.getString(1));
			callbackContext.success();
			return true;
		}
		return false;
	}

	public void startPlayingAudio(String id, String file) {
		MediaPlayer player = players.remove(id);
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		players.put(id, player);
		try {
			if (file.startsWith(ASSET_PREFIX)) {
				AssetFileDescriptor fd = cordova.getActivity().getAssets().openFd(file.substring(ASSET_PREFIX.length()));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				player.setDataSource(file);
			}
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "Can't play " + file + ": " + e);
		}
	}

	@Override
	public void onDestroy() {
		for (MediaPlayer player : players.values()) {
			player.release();
		}
		players.clear();
	}
}
