/*
 * Reads a local file's last-modified time and length once, at construction, from the path passed
 * as url. Later changes to the file are not reflected.
 */
package com.melrivex.pirlview.plugins.Downloader.helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class LocalFileDetails {

	private Date lastModified;
	private long sizeBytes;

	public LocalFileDetails(String url) throws FileNotFoundException {

		File file = new File(url);
		
		// Throwing here means no instance ever exists for a missing file.
		if (!file.exists()) {
			throw new FileNotFoundException(url);
		}

		this.lastModified = new Date(file.lastModified());
		this.sizeBytes = file.length();

	}

	public Date getLastModified() {
		return lastModified;
	}

	public long getSizeBytes() {
		return sizeBytes;
	}

	@Override
	public String toString() {
		return "LocalFileDetails [lastModified=" + lastModified + ", sizeBytes=" + sizeBytes + "]";
	}


}
