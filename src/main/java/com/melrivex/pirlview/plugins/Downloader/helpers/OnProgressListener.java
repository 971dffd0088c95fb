package com.melrivex.pirlview.plugins.Downloader.helpers;

/**
 * 
 * Interface used as return function for async event progress.
 */
public interface OnProgressListener<T> {

	/**
	 * Called as work advances, with the object it runs on and its progress value.
	 */
	public void onProgress(T subject, double progress);

}
