/*
 * Reads a remote file's Last-Modified date and Content-Length from an HTTP HEAD response. The
 * constructor only cleans the URL, so getDetails must run before the getters hold real values.
 * Until then modifiedDate is null, sizeBytes is 0 and available is false.
 */
package com.melrivex.pirlview.plugins.Downloader.helpers;

import android.util.Log;

import com.melrivex.utils.Web;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class RemoteFileDetails {
	private static final String TAG = "RemoteFileDetails";
	
	private String url;
	private Date modifiedDate;
	private long sizeBytes;
	private boolean available;

	public Date getModifiedDate(){
		return this.modifiedDate;
	}
	
	public long getSizeBytes(){
		return this.sizeBytes;
	}
	
	public boolean getAvailable(){
		return this.available;
	}
	
	public RemoteFileDetails(String url) {
		this.url =  Web.cleanUrl(url);
	}	

	public void getDetails() throws HttpResponseException {

		Web.HeadResponse res = Web.head(url);

		// A null response sets available false and throws with status 0.
		if (res == null) {
			available = false;
			throw new HttpResponseException(0, "Failed to download headers for file " + url + " for unknown reason");
		}

		// Statuses above 300 throw with the server's code and text, and available keeps its
		// previous value.
		if (res.status > 300) {
			throw new HttpResponseException(res.status, res.statusString);
		}
		available = true;

		for (int i = 0; i < res.headers.length; i++) {
			Header header = res.headers[i];
			Log.v(TAG, header.getName() + ": " + header.getValue());
			// Header names are compared without regard to case, as HTTP defines them.
			if (header.getName().equalsIgnoreCase("Last-Modified")) {
				String dateString = header.getValue();
				try {
					// An unparsable date is only logged, leaving modifiedDate as it was.
					modifiedDate =  DateUtils.parseDate(dateString);
				} catch (DateParseException e) {
					Log.e(TAG, "Failed to parse modified date (" + dateString + ") for file " + url);
				}
			} else if (header.getName().equalsIgnoreCase("Content-Length")) {
				// A non-numeric value throws an unchecked NumberFormatException out of getDetails.
				// A response with no Content-Length leaves sizeBytes at 0.
				sizeBytes =   Long.parseLong(header.getValue());
			}
		}

		Log.v(TAG, url + " Modified-Date:" + modifiedDate + " Content-Length: " + sizeBytes);
	}
	
	public String getUrl(){
		return this.url;
	}

	@Override
	public String toString() {
		return "RemoteFileDetails [url=" + url + ", modifiedDate=" + modifiedDate + ", sizeBytes=" + sizeBytes
				+ "]";
	}
}
