package com.melrivex.pirlview.plugins.Downloader.helpers;

/**
 * The source and the destination of one download or unzip.
 */
public class FilePair {
	public final String source;
	public final String destination;

	public FilePair(String source, String destination) {
		this.source = source;
		this.destination = destination;
	}
}
