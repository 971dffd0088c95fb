package com.melrivex.pirlview.plugins.Downloader.helpers;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows the Location of a 301, 302, 303 or 307 reply, whatever the request's method.
 */
public class CustomRedirectHandler extends DefaultRedirectHandler {
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		int status = response.getStatusLine().getStatusCode();
		return status == 301 || status == 302 || status == 303 || status == 307;
	}
}
