/*
 * Runs the Cordova "downloadFile" and "cancel" actions, saving a URL to a file under the SD card
 * path and allowing a running download to be stopped. Each running task is stored in _downloaders
 * under its URL, so a second request for the same URL is refused until the task finishes or is
 * cancelled. Data is first written to a fresh temporary folder under /Download. On success, the
 * destination folder is created if needed, the file is renamed into place, and the temporary
 * folder is removed. Progress messages keep the JS callback open. When the plugin is destroyed, it
 * cancels every stored task.
 */
package com.melrivex.pirlview.plugins;

import android.util.Log;

import com.melrivex.pirlview.plugins.Downloader.SingleFileDownloadTask;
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

public class DownloaderPlugin extends CordovaPlugin {
    private static final String TAG = "DownloaderPlugin";
    /**
     * Keyed by source URL; an entry is added just before its task starts and removed when the task
     * finishes or is cancelled.
     */
    HashMap<String, SingleFileDownloadTask> _downloaders = new HashMap<String, SingleFileDownloadTask>();
    /**
     * Appended to the temporary folder name so two downloads started in the same millisecond still
     * get separate folders.
     */
    int _downloadCount = 0;
    
	@Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
		try {
			if (action.equals("downloadFile")) {
				String fileUrl = args.getString(0);
				JSONObject params = args.getJSONObject(1);
				// default to using url as filename
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				String destinationDirectoryName = "";
				Boolean overwrite = false;
				if (params.has("fileName")) {
					fileName = params.getString("fileName");
				}
				if (params.has("dirName")) {
					destinationDirectoryName = params.getString("dirName");
				}
				if (params.has("overwrite")) {
					overwrite = params.getBoolean("overwrite");
				}
				downloadUrl(fileUrl, destinationDirectoryName, fileName, overwrite, callbackContext);
				// A JSON or interrupt failure skips these returns and falls through to return
				// false without sending a reply.
				return true;
			} else if (action.equals("cancel")) {
				String fileUrl = args.getString(0);
				cancelDownload(fileUrl, callbackContext);
				return true;
			}
		} catch (JSONException e) {
		} catch (InterruptedException e) {
		}
        return false;
	}

	private void cancelDownload(String fileUrl, CallbackContext callbackContext) {
		if (_downloaders.containsKey(fileUrl)) {
			_downloaders.get(fileUrl).cancel(true);
			callbackContext.success();
			// The entry is removed after cancelling, so the same URL can be requested again right
			// away.
			_downloaders.remove(fileUrl);
		} else {
			callbackContext.error("No file download for " + fileUrl);
		}
	}

	private void downloadUrl(final String fileUrl, final String destinationFolderName,
			final String fileName, Boolean overwrite, final CallbackContext callbackContext) throws InterruptedException, JSONException {
		if (_downloaders.containsKey(fileUrl)) {
			callbackContext.error("This file is already downloading");
			return;
		}

		final String destinationDirectory = Files.getAbsolutePathInSDCard(destinationFolderName);
		final File actualFile = new File(destinationDirectory, fileName);
		// Both checks use canonical paths: the folder must lie inside the SD card root, and the
		// file inside that folder, so a dirName such as "../x" or a fileName such as "../../y" is
		// rejected.
		if (!isWithin(new File(Files.getAbsolutePathInSDCard("")), new File(destinationDirectory))
				|| !isWithin(new File(destinationDirectory), actualFile)) {
			callbackContext.error("Invalid destination for " + fileName);
			return;
		}
		final String destinationPath = actualFile.getAbsolutePath();
		// An existing file is reported once with status 1, progress 100 and total 0, without
		// "source" or "destination", and the callback is closed.
		if (!overwrite && actualFile.exists()) {
			Log.d(TAG, "File already exists");
			JSONObject obj = new JSONObject();
			obj.put("status", 1);
			obj.put("total", 0);
			obj.put("file", fileName);
			obj.put("dir", destinationFolderName);
			obj.put("progress", 100);
			callbackContext.success(obj);
			return;
		}

		Log.d(TAG, "Downloading " + fileUrl + " into " + actualFile.toString());
		// The temporary path combines the current time in milliseconds with the counter.
		String tempPath = Files.getAbsolutePathInSDCard("/Download/_download" + (new Date()).getTime() + "_" + (_downloadCount++));
		final File tempDir = new File(tempPath);
		if (!tempDir.exists()) {
			if (tempDir.mkdirs()){
				Log.d(TAG, "directory " + destinationFolderName + " created");
	        } else {
	        	String msg = "ERROR failed to make directory " + destinationFolderName;
	        	Log.e(TAG, msg);
	        	callbackContext.error(msg);
	        	return;
	        }
		}
		final File tempFile = new File(tempPath, fileName);

		SingleFileDownloadTask task = new SingleFileDownloadTask();
		task.setOnProgressListener(new OnProgressListener<SingleFileDownloadTask>() {
			@Override
			public void onProgress(SingleFileDownloadTask sender, double bytesDownloaded) {
				int percent = (int)(100 * bytesDownloaded / sender.fileSize);
				Log.i(TAG, "PROGRESS IS " + percent);
				//inform the user of the progress
				try {
					// Progress is capped at 99 here, so 100 is sent only after the file has been
					// moved into place. For example, 512 of 2048 bytes gives 25.
					if (percent != 100) {
						informProgress(sender.fileSize, percent, destinationFolderName, fileName, callbackContext, fileUrl, destinationPath);
					} else {
						informProgress(sender.fileSize, 99, destinationFolderName, fileName, callbackContext, fileUrl, destinationPath);
					}
				} catch (InterruptedException e) {
			    	Log.i(TAG, e.toString());
			    	return;
				} catch (JSONException e) {
			    	Log.i(TAG, e.toString());
			    	return;
				}
			}
		});
		task.setOnFinishedListener(new OnFinishedListener<SingleFileDownloadTask, FileError[]>() {
			@Override
			public void onFinished(SingleFileDownloadTask sender, FileError[] error) {
				try {
					Log.i(TAG, "FINISHED!!");
					// Removed first, so the URL can be downloaded again even if the move below
					// fails.
					_downloaders.remove(fileUrl);
					//inform the user the result
					if (error == null || error.length == 0) {
						try {
							File finalDir = new File(destinationDirectory);
					        if (!finalDir.exists()){
					            if (finalDir.mkdirs()){
					                Log.d(TAG, "directory " + finalDir + " created");
					            } else {
									String msg = "Failed to make directory " + finalDir;
									callbackContext.error(msg);
					            	return;
					            }
					        }
							// After the rename the temporary folder should be empty, which lets
							// the delete succeed before the final 100 report goes out.
							if (tempFile.renameTo(actualFile)) {
					        	if (tempDir.delete()) {
									informProgress(sender.fileSize, 100, destinationFolderName, fileName, callbackContext, fileUrl, destinationPath);								
								}  else {
					        		callbackContext.error("Failed to delete temporary folder");
					        	}
					        } else {
					        	callbackContext.error("Failed to move temporary file to " + actualFile.toString());
					        }
						} catch (InterruptedException e) {
					    	Log.i(TAG, e.toString());
					    	return;
						} catch (JSONException e) {
					    	Log.i(TAG, e.toString());
					    	return;
						}
					} else {
						//Non-empty error array
						PluginResult res = new PluginResult(PluginResult.Status.ERROR, error[0].description);
						res.setKeepCallback(false);
						callbackContext.sendPluginResult(res);
					}
				} finally {
					// The cleanup runs on every path. After a successful rename the temporary file
					// no longer exists, so it is deleted only when the download or the move
					// failed.
					if (tempFile.exists()) {
						if (!tempFile.delete()) {
	        				callbackContext.error("failed to delete temporary file");
	        			}
					}
					if (tempDir.exists()) {
        				if (!tempDir.delete()){
        					callbackContext.error("Failed to delete temporary folder");
        				}
					}
				}
			}
		});
		_downloaders.put(fileUrl, task);
		task.execute(new FilePair(fileUrl, tempFile.getAbsolutePath()));
	}
	
	/**
	 * Inform the user the progress status
	 * @param fileSize Size of the file
	 * @param progress the progress
	 * @param callbackContext the callback receiving the progress
	 * @param sourcePath the URL being downloaded
	 * @throws InterruptedException
	 * @throws JSONException
	 */
	private void informProgress(long fileSize, int progress, String dirName,
			String fileName, final CallbackContext callbackContext, String sourcePath,
			String destinationPath) throws InterruptedException,
			JSONException {
		JSONObject obj;
		PluginResult res;
		obj = new JSONObject();
		obj.put("status", 0);
		obj.put("total", fileSize);
		obj.put("file", fileName);
		obj.put("dir", dirName);
		obj.put("progress", progress);
		obj.put("source", sourcePath);
		obj.put("destination", destinationPath);
		// Status 0 marks a progress message. Keeping the callback lets the same JS callback
		// receive later messages, including the final 100.
		res = new PluginResult(PluginResult.Status.OK, obj);
		res.setKeepCallback(true);
		callbackContext.sendPluginResult(res);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/sdcard/app"
	 * from matching "/sdcard/apple". If the paths cannot be resolved, the file counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override 
	public void onDestroy(){
	    Log.i(TAG, "onDestroy");
		// Each stored task is asked to cancel, interrupting it if it is running.
		for (SingleFileDownloadTask downloader : _downloaders.values()) {
			downloader.cancel(true);
		}
	}
}
