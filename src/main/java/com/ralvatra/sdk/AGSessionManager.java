/*
 * Keeps one process-wide manager that fetches a session from a URL built from stored preferences
 * and copies the response cookies into the WebView cookie store. initialize reads the HTTPS flag
 * and chip key from preferences, starts cookie syncing and sends the first request, while
 * resetSession and resquestNewSession send later ones. Each request runs on its own thread in
 * RequestSessionRunable, which holds the manager weakly and updates its isSet and isResetMode
 * flags once a response body is read. terminate stops the sync manager that initialize started.
 */
package com.ralvatra.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class AGSessionManager {

	private static final String LOG_TAG = "AGSessionManager";
	private static AGSessionManager singleton;
	private WeakReference<Context> applicationContext;
	private CookieSyncManager syncManager;
	private boolean isInitialized = false;
	private boolean isSet = false;
	private boolean isResetMode = false;
	private boolean shouldUseSSL = false;
	private String chipKey;

	/**
	 * Lazily creates the single instance, and is synchronized so two first callers cannot each
	 * create one.
	 */
	public static synchronized AGSessionManager getInstance() {
		if (singleton == null) {
			singleton = new AGSessionManager();
		}
		return singleton;
	}

	/**
	 * A null context only logs an error and changes no flag or setting. Calling this again resets
	 * isSet and reset mode, rereads preferences and sends another request.
	 */
	public void initialize(Context context) {

		Log.d(LOG_TAG, "Initializing AGSessionManager...");

		if (context == null) {
			Log.e(LOG_TAG, "ERROR: Cannot initialize AGSessionManager: context is null");
		} else {
			// Only the application context is kept, and weakly, so an Activity passed in is not
			// retained.
			this.applicationContext = new WeakReference<Context>(context.getApplicationContext());
			this.isSet = false;
			this.isResetMode = false;
			this.isInitialized = true;

			syncManager = CookieSyncManager.createInstance(applicationContext.get());
			syncManager.startSync();

			SharedPreferences settings = applicationContext.get().getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
			this.shouldUseSSL = settings.getBoolean("USE_HTTPS", false);
			this.chipKey = settings.getString("CHIP_KEY", "default");

			resquestNewSession();
		}
	}
	
	@Deprecated
	public void terminate(Context context) {
		terminate();
	}
	
	public void terminate() {
		if (syncManager != null) {
			syncManager.stopSync();
		}
	}

	public void resetSession() {
		// Reset mode makes the worker remove session cookies before copying the new ones, and it
		// suppresses the broadcast.
		isResetMode = true;
		resquestNewSession();
	}
	
	public void resquestNewSession() {
		// The URL is built at call time from the chip key and HTTPS flag last read by initialize,
		// and each call starts a separate thread.
		new Thread(new RequestSessionRunable(this, AGUtility.generateSessionUrl(this.chipKey, this.shouldUseSSL))).start();
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public boolean isSet() {
		return this.isSet;
	}
	
	private static class RequestSessionRunable implements Runnable {
		private final WeakReference<AGSessionManager> callBack;
		private String url;

		public RequestSessionRunable(AGSessionManager callBack, String url) {
			this.callBack = new WeakReference<AGSessionManager>(callBack);
			this.url = url;
		}

		public void run() {
			// The manager is held weakly, so if it has been collected the run ends with only a log
			// line.
			if (callBack == null || callBack.get() == null) {
				Log.e(LOG_TAG, "ERROR: Cannot run RequestSessionRunable: callback is null");
			} else {
				String responseString = null;
				AGSessionManager cb = callBack.get();
				DefaultHttpClient httpClient = new DefaultHttpClient();
				
				URI uri = null;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}

				try {
					HttpResponse response = httpClient.execute(new HttpGet(url));
					StatusLine statusLine = response.getStatusLine();
					// Any other status closes the body and throws, and the catch below absorbs it.
					// responseString then stays null, so isSet and reset mode keep their values.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						List<Cookie> cookies = httpClient.getCookieStore().getCookies();
						if (!cookies.isEmpty()) {
							 // Copy the session cookies into the WebView cookie store
							 CookieManager cookieManager = CookieManager.getInstance();
							 if(cb.isResetMode) {
								 cookieManager.removeSessionCookie();
							 }
							 for (Cookie cookie : cookies) {
								
								 if (cookie != null) {
					                    // Each cookie is stored under the request's scheme and
					                    // host, with its own domain attribute appended when it has
					                    // one.
					                    String adUri = uri.getScheme() + "://" + uri.getHost();
					                    String cookieString = cookie.getName().trim() + "=" + cookie.getValue().trim() +
					                    		 (cookie.getDomain() != null ? "; domain=" + cookie.getDomain() : "").trim();
					                    
					                    cookieManager.setCookie(adUri, cookieString);
								 }
							 }
								if (cb.syncManager != null) {
									cb.syncManager.sync();
								}
						}
							
					} else {
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
					// Reached only on status 200, even when no cookies came back, because a
					// readable body is what marks the session as set.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs whether or not the request failed, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
				
				if (responseString != null) {
					cb.isSet = true;
					// A reset does not broadcast; only the first session after initialize
					// announces "Session is Set", and none before it. Reset mode is cleared only
					// on success, so a failed reset keeps it for the next request.
					if(!cb.isResetMode && cb.applicationContext != null) {
						Intent intent = new Intent("Session is Set");
						LocalBroadcastManager.getInstance(cb.applicationContext.get()).sendBroadcast(intent);
					}
					
					cb.isResetMode = false;
				}
			}
		}
	}
}
