/*
 * Unzips an archive on external storage into a destination folder for JavaScript callers,
 * reporting progress and supporting cancellation. `execute` sends "unzipFile" and "cancel" to
 * private methods that share the `_unzippers` map of running tasks. `unzipFile` first extracts
 * into a fresh temporary directory. When the task finishes, it clears the destination and renames
 * the temporary directory onto it, so the destination never holds a half-extracted archive.
 * Progress and completion are sent through one kept callback.
 */
package com.melrivex.pirlview.plugins;

import android.util.Log;

import com.melrivex.pirlview.plugins.Downloader.UnzipTask;
import com.melrivex.pirlview.plugins.Downloader.helpers.FileError;
import com.melrivex.pirlview.plugins.Downloader.helpers.FilePair;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnFinishedListener;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnProgressListener;
import com.melrivex.utils.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnzipperPlugin extends CordovaPlugin {
	private static final String TAG = "DownloaderPlugin";
	/**
	 * Running tasks, keyed by the zip path exactly as JavaScript passed it rather than the
	 * resolved path. A task is added before it starts and removed when it finishes, is cancelled,
	 * or the plugin is destroyed.
	 */
	HashMap<String, UnzipTask> _unzippers = new HashMap<String, UnzipTask>();

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) {
		if (action.equals("unzipFile")) {
			try {
				String sourceFile = args.getString(0);
				JSONObject settings = args.getJSONObject(1);

				String dirName = "";
				boolean deleteZipWhenDone = false;

				if (settings.has("dirName"))
					dirName = settings.getString("dirName");

				if (settings.has("deleteZipWhenDone"))
					deleteZipWhenDone = settings.getBoolean("deleteZipWhenDone");

				this.unzipFile(sourceFile, dirName, callbackContext,
						deleteZipWhenDone);
				return true;
			} catch (JSONException | InterruptedException e) {
				return false;
			}
		} else if (action.equals("cancel")) {
			try {
				String fileName = args.getString(0);
				this.cancel(fileName, callbackContext);
				return true;
			} catch (JSONException e) {
				return false;
			}

		}

		return false;
	}

	private void cancel(String fileName, CallbackContext callbackContext) {
		// Cancelling needs the same key that was used to start the task, which is the unresolved
		// zip path.
		if (_unzippers.containsKey(fileName)) {
			_unzippers.get(fileName).cancel(true);
			callbackContext.success();
			_unzippers.remove(fileName);
		} else {
			callbackContext.error("No file download for " + fileName);
		}
	}

	private void unzipFile(final String zipFilePathName,
			String destinationFolderName, final CallbackContext callbackContext,
			final boolean deleteZipWhenDone) throws InterruptedException,
			JSONException {
		// Only one unzip per zip path is allowed at a time; a second request fails at once.
		if (_unzippers.containsKey(zipFilePathName)) {
			callbackContext.error("This file is already unzipping");
			return;
		}

		final String sourceZipFilePath = Files.getAbsolutePathInSDCard(zipFilePathName);
		final String destinationFolder = Files.getAbsolutePathInSDCard(destinationFolderName);

		// The canonical-path check rejects destinations whose ".." segments or links resolve
		// outside the storage root or to the root itself, which would be deleted whole.
		if (!isInsideSDCard(destinationFolder)) {
			callbackContext.error("Invalid destination folder " + destinationFolderName);
			return;
		}
		
		Log.d(TAG, "Unzipping " + sourceZipFilePath + " into " + destinationFolder);

		// Extract zip into a temporary directory first
		final String tempPath = Files.getAbsolutePathInSDCard("_unzip" + new Date().getTime());
		
		// The millisecond timestamp gives each run its own temporary directory, so concurrent
		// unzips do not share one.
		Log.d(TAG, "First though, will unzip to temporary directory "+tempPath);
		
		final File tempDirectory = new File(tempPath);
		if(!tempDirectory.exists()) {
			if(!tempDirectory.mkdirs()) {
				String msg = "ERROR failed to make directory "+tempPath;
				Log.e(TAG, msg);
				callbackContext.error(msg);
				return;
			} else {
				Log.d(TAG, "directory "+tempPath+" created");
			}
		}

		UnzipTask task = new UnzipTask();
		task.setOnProgressListener(new OnProgressListener<UnzipTask>() {
			@Override
			public void onProgress(UnzipTask sender, double amount) {
				// Progress is scaled from a 0–1 fraction, for example 0.456 becomes 45. It is
				// capped at 99 here so that 100 is only reported after the files have been moved
				// into place.
				int percent = (int) (100.0 * amount);
				Log.i(TAG, "UNZIP PROGRESS IS " + percent);
				try {
					if (percent < 100)
						informProgress(percent, zipFilePathName,
								destinationFolder, callbackContext);
					else
						informProgress(99, zipFilePathName, destinationFolder,
								callbackContext);
				} catch (InterruptedException | JSONException e) {
					Log.i(TAG, e.toString());
				}
			}
		});

		task.setOnFinishedListener(new OnFinishedListener<UnzipTask, FileError[]>() {

			@Override
			public void onFinished(UnzipTask sender, FileError[] result) {
				try {
					Log.i(TAG, "FINISHED!!");
					// The task is removed first so a new unzip of the same file can start even
					// when the steps below fail.
					_unzippers.remove(zipFilePathName);
					if (result == null || result.length == 0) {

						// Move the temporary directory to the destination
						final File realDestinationDir = new File(destinationFolder);
						if(!realDestinationDir.exists()) {
							if(!realDestinationDir.mkdirs()) {
								String msg = "Failed to make directory "+realDestinationDir;
								callbackContext.error(msg);
								return;
							} else {
								Log.d(TAG, "directory "+realDestinationDir+" created");
							}
						} else {
							// An existing destination is deleted entirely and recreated, so files
							// from earlier contents do not survive.
							if(!Files.deleteRecursive(realDestinationDir)) {
								callbackContext.error("Failed to delete destination directory of unzip operation");
								return;		
							} else {
								if(!realDestinationDir.mkdirs()) {
									String msg = "Failed to make directory "+realDestinationDir;
									callbackContext.error(msg);
									return;
								} else {
									Log.d(TAG, "directory "+realDestinationDir+" created");
								}
							}
						}
						
						// Moving by rename keeps the swap into the destination to a single step
						// rather than copying file by file.
						if(tempDirectory.renameTo(realDestinationDir)) {
							if (deleteZipWhenDone) {
								File downloadedZipFile = new File(sourceZipFilePath);
								if (!downloadedZipFile.delete())
									callbackContext
											.error("Failed to delete downloaded zip file");
							}
	
							try {
								informProgress(100, zipFilePathName, destinationFolder,
									callbackContext);
							} catch (InterruptedException | JSONException e) {
							}
						} else {
							callbackContext.error("Failed to move unzipped files to final directory");
						}
						
					} else {
						// Only the first reported file error reaches JavaScript.
						callbackContext.error(result[0].description);
					}
				}
				finally {
					// Delete the temporary directory
					if(tempDirectory.exists()) {
						// After a successful rename the temporary path no longer exists, so this
						// cleanup runs only when the move did not happen, and removes what was extracted.
						if(!Files.deleteRecursive(tempDirectory))
							callbackContext.error("Failed to delete the temporary folder");
						
					}
				}
			}
		});
		// The task is registered before it starts, so the duplicate check above sees it
		// immediately.
		_unzippers.put(zipFilePathName, task);
		task.execute(new FilePair(sourceZipFilePath, tempPath));
	}

	private static boolean isInsideSDCard(String path) {
		try {
			File base = new File(Files.getAbsolutePathInSDCard("")).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as "/base2" from matching the prefix
			// "/base"; "/base/x" still matches "/base/".
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private void informProgress(int progress, String zipFileName,
			String destinationFolder, CallbackContext callbackContext)
			throws InterruptedException, JSONException {
		JSONObject obj = new JSONObject();
		obj.put("source", zipFileName);
		obj.put("destination", destinationFolder);
		obj.put("progress", progress);
		PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
		// Keeping the callback lets later progress reports and the final 100 reach the same
		// JavaScript callback.
		res.setKeepCallback(true);
		callbackContext.sendPluginResult(res);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Every running task is cancelled when the host goes away, and the map is emptied.
		for (UnzipTask task : _unzippers.values())
			task.cancel(true);
		_unzippers.clear();
	}
}
