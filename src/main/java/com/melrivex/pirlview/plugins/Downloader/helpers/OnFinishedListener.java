package com.melrivex.pirlview.plugins.Downloader.helpers;

/**
 * 
 * Interface used as return function for async finished events.
 */
public interface OnFinishedListener<T, R> {

	/**
	 * Called once the work completes, with the object it ran on and its result.
	 */
	public void onFinished(T subject, R result);

}
