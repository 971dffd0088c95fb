package com.melrivex.pirlview.plugins.Downloader.helpers;

/**
 * The item that failed, a url or a file, and a description of the failure.
 */
public class FileError {
	public final String item;
	public final String description;

	public FileError(String item, String description) {
		this.item = item;
		this.description = description;
	}
}
