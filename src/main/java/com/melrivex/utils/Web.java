package com.melrivex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Used to perform an HTTP GET and return a response.
 * 
 */
public class Web {

	private static final String TAG = "Web";

	/**
	 * Convert all spaces in a URL to %20.
	 * @param url
	 * @return
	 */
	public static String cleanUrl(String url) {
		try {
			// replaceAll takes a regular expression, but a single space has no special meaning
			// there, so every space is replaced literally. A null url throws here, is logged, and
			// null is returned.
			url = url.replaceAll(" ", "%20");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return url;
	}

	/**
	 * Return a user agent for the user's device.
	 * @return
	 */
	public static String getUserAgent() {
		// The locale is always en_GB whatever the device setting, and the string is sent as the
		// User-Agent header on every request in this class.
		return "Melrivex " + MelrivexApplication.getVersion()
				+ " (Android; Android OS " + Build.VERSION.RELEASE
				+ "; en_GB; " + Build.BRAND + " " + Build.MODEL + " ("
				+ UI.getDPIString() + ")";
	}

	/**
	 * Check if a String is a valid URL.
	 * @param url
	 * @return
	 */
	public static boolean isValidURL(String url) {
		try {
			// The URI is built only to see whether it parses. A relative or scheme-less string
			// still parses and counts as valid.
			new URI(url);
			return true;
		} catch (URISyntaxException e) {
			Log.e(TAG, "Invalid URL " + e.getMessage());
		}
		return false;
	}

	/**
	 * Download/execute GET request, then return the response as a string.
	 * @param url
	 * @return
	 */
	public static String downloadString(String url) {
		// Spaces must be encoded before validation because java.net.URI rejects a raw space, so a
		// URL such as "a b.json" would otherwise fail isValidURL.
		url = cleanUrl(url);
		if (!isValidURL(url)) {
			return null;
		}

		// Create a new HttpClient and Get Header
		HttpClient httpclient = new DefaultHttpClient();

		// Execute HTTP GET, return the response as a string.
		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("User-Agent", Web.getUserAgent());

			Log.d(TAG, "executing request " + httpget.getURI().toString());

			// Create a response handler
			BasicResponseHandler responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws HttpResponseException for any status of 300 or more, so
			// only a status below 300 reaches the return.
			return httpclient.execute(httpget, responseHandler);
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException: failed to download " + url + " " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException: failed to download " + url + " " + e.getMessage());
		} catch (HttpResponseException e) {
			Log.e(TAG, "HttpResponseException: failed to download " + url + " " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: failed to download " + url + " " + e.getMessage());
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHostException: failed to download " + url + " the host was unknown, or the device is offline" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: failed to download " + url + " " + e.getMessage());
		} finally {
			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate
			// deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Download/execute GET request, then return the response as a 
	 * StringWithDetails object.
	 * @param url
	 * @return
	 */
	public static StringWithDetails downloadStringWithDetails(String url) {
		url = cleanUrl(url);
		if (!Web.isValidURL(url)) {
			return null;
		}

		// Create a new HttpClient and Get Header
		HttpClient httpclient = new DefaultHttpClient();

		// Execute HTTP GET, return the response as a string.
		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("User-Agent", Web.getUserAgent());

			Log.d(TAG, "executing request " + httpget.getURI().toString());

			// Create a response handler
			ResponseHandler<StringWithDetails> responseHandler = new DetailsResponseHandler();
			// Return response includes string, headers, status, statusString
			return httpclient.execute(httpget, responseHandler);

		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException: failed to download " + url + " " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException: failed to download " + url + " " + e.getMessage());
		} catch (HttpResponseException e) {
			Log.e(TAG, "HttpResponseException: failed to download " + url + " " + e.getMessage());
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException: failed to download " + url + " " + e.getMessage());
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHostException: failed to download " + url + " the host was unknown, or the device is offline" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: failed to download " + url + " " + e.getMessage());
		} finally {
			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate
			// deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Checks that the user's device is online.
	 * @param ctx
	 * @return
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so that case reports
		// offline. A network that is still connecting counts as online.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * When downloading a GET request, use DetailsResponseHandler to grab the 
	 * stringData and response via StringWithDetails.
	 *
	 */
	private static class DetailsResponseHandler implements
			ResponseHandler<StringWithDetails> {
		@Override
		public StringWithDetails handleResponse(HttpResponse response)
				throws HttpResponseException, IOException {
			StatusLine statusLine = response.getStatusLine();
			// Any status of 300 or more becomes an HttpResponseException, which
			// downloadStringWithDetails catches and turns into null, so a returned object always
			// holds a status below 300.
			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}

			StringWithDetails s = new StringWithDetails();

			HeadResponse hsd = new HeadResponse();
			// The headers, status and reason phrase are copied before the entity is read, so they
			// are set even when reading the body fails with an IOException.
			hsd.headers = response.getAllHeaders();
			hsd.status = statusLine.getStatusCode();
			hsd.statusString = statusLine.getReasonPhrase();
			s.headResponse = hsd;

			HttpEntity entity = response.getEntity();
			// A response with no entity yields null stringData rather than an empty string, so
			// callers must check it even when the status was accepted.
			s.stringData = (entity == null ? null : EntityUtils
					.toString(entity));
			return s;
		}
	}

	/**
	 * When sending a HEAD request, use HeadResponseHandler to grab the 
	 * status via HeadResponse.
	 *
	 */
	private static class HeadResponseHandler implements
			ResponseHandler<HeadResponse> {
		@Override
		public HeadResponse handleResponse(HttpResponse response)
				throws HttpResponseException, IOException {
			StatusLine statusLine = response.getStatusLine();
			// Same 300 cutoff as DetailsResponseHandler, so head() reports a redirect or error
			// through its HttpResponseException branch rather than through the handler's result.
			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}

			HeadResponse hsd = new HeadResponse();
			hsd.headers = response.getAllHeaders();
			hsd.status = statusLine.getStatusCode();
			hsd.statusString = statusLine.getReasonPhrase();

			return hsd;
		}
	}

	/**
	 * Encapsulates the response string and its status details in one class.
	 * 
	 */
	public static class StringWithDetails {
		/**
		 * HeadResponse (headers, status and status string).
		 */
		public HeadResponse headResponse;
		/**
		 * Result as String.
		 */
		public String stringData;
	}
	
	/**
	 * Returns the status details of the response.
	 *
	 */
	public static class HeadResponse {
		/**
		 * Response headers.
		 */
		public Header[] headers;
		/**
		 * Response status.
		 */
		public int status;
		/**
		 * Response status string.
		 */
		public String statusString;
	}

	/**
	 * Create a new HEAD request to the server and return the status.
	 */
	public static HeadResponse head(String url) {
		url = Web.cleanUrl(url);
		if (!Web.isValidURL(url)) {
			return null;
		}

		// Create a new HttpClient and Get Header
		HttpClient httpclient = new DefaultHttpClient();

		try {
			HttpHead http = new HttpHead(url);
			http.setHeader("User-Agent", Web.getUserAgent());

			Log.d(TAG, "executing request " + http.getURI());

			// Handle the response
			HeadResponseHandler responseHandler = new HeadResponseHandler();
			return httpclient.execute(http, responseHandler);

		} catch (HttpResponseException e) {
			Log.e(TAG, "failed to get HEAD for " + url + " " + e.getMessage());
			HeadResponse h = new HeadResponse();
			h.status = e.getStatusCode();
			h.statusString = e.getMessage();
			return h;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate
			// deallocation of all system resources
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
}
