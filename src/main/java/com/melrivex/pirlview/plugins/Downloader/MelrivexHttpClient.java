package com.melrivex.pirlview.plugins.Downloader;

import com.melrivex.pirlview.plugins.Downloader.helpers.CustomRedirectHandler;

import org.apache.http.client.RedirectHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client that swaps in CustomRedirectHandler as its redirect handler, so every request made
 * through it follows that handler's redirect rules.
 */
public class MelrivexHttpClient extends DefaultHttpClient {
  public MelrivexHttpClient() {
    // HttpClient 4.1 and later no longer ask createRedirectHandler, so its handler is handed on here.
    setRedirectHandler(createRedirectHandler());
  }

  @Override
  protected RedirectHandler createRedirectHandler() {
    return new CustomRedirectHandler();
  }
}
