/*
 * Stand-in for the Cordova 2.x framework's FileHelper, written from this app's calls.
 */
package org.apache.cordova;

public class FileHelper {

	/**
	 * Drops a leading "file://", leaving a plain path.
	 */
	public static String stripFileProtocol(String uri) {
		return uri.startsWith("file://") ? uri.substring(7) : uri;
	}
}
