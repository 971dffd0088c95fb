package com.melrivex.pirlview.plugins.Downloader;

import com.melrivex.pirlview.plugins.Downloader.helpers.CustomRedirectHandler;

import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client that swaps in CustomRedirectHandler as its redirect handler, so every request made
 * through it follows that handler's redirect rules.
 */
public class MelrivexHttpClient extends DefaultHttpClient {
  @Override
  protected RedirectHandler createRedirectHandler() {
    return new CustomRedirectHandler();
  }
}
