package com.norrerix.helper;

import com.norrerix.prognosis.PrognosisApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the app's server; call them off the UI thread, except the cache-only form
 * of cachedApiJSONArray. When an app code is given, it goes with every request as the query
 * parameter app_code. A reply outside 2xx, or one that is not the expected JSON, throws.
 */
public class NetworkHelper {
	private String appCode;

	public NetworkHelper() {
		this(null);
	}

	public NetworkHelper(String appCode) {
		this.appCode = appCode;
	}

	public JSONArray apiJSONArray(String url) throws Exception {
		return new JSONArray(new String(this.request(url, null, null).toByteArray(), "UTF-8"));
	}

	public JSONObject apiJSONObject(String url) throws Exception {
		return new JSONObject(new String(this.request(url, null, null).toByteArray(), "UTF-8"));
	}

	public JSONArray apiPostJSONArray(String url, List<NameValuePair> params) throws Exception {
		return new JSONArray(this.sendPost(new URL(url), params));
	}

	public JSONObject apiPostJSONObject(String url, List<NameValuePair> params) throws Exception {
		return new JSONObject(this.sendPost(new URL(url), params));
	}

	/**
	 * Posts the object itself as a JSON body.
	 */
	public JSONObject apiPostJSONObject(String url, JSONObject body) throws Exception {
		ByteArrayOutputStream reply = this.request(url, "application/json; charset=UTF-8", body.toString().getBytes("UTF-8"));
		return new JSONObject(new String(reply.toByteArray(), "UTF-8"));
	}

	/**
	 * Posts the parameters as a form and returns the reply body.
	 */
	public String sendPost(URL url, List<NameValuePair> params) throws Exception {
		// Keys and values are percent-encoded as UTF-8, the same charset the content type below
		// names.
		byte[] form = URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8");
		ByteArrayOutputStream reply = this.request(url.toString(), "application/x-www-form-urlencoded; charset=UTF-8", form);
		return new String(reply.toByteArray(), "UTF-8");
	}

	public ByteArrayOutputStream downloadFile(String url) throws Exception {
		return this.request(url, null, null);
	}

	public JSONArray cachedApiJSONArray(String url, long lifetime, boolean useStaleCache) throws Exception {
		return this.cachedApiJSONArray(url, lifetime, useStaleCache, false);
	}

	/**
	 * The last reply per URL is kept in the cache directory, in a file named by the SHA-1 of the
	 * URL as the caller passed it (without app_code, so callers with and without an app code
	 * share it). A reply younger than lifetime (ms) is answered from the cache.
	 *
	 * How the flags are read from the callers: every caller passes true as the first flag, with
	 * day- or hour-long lifetimes for lists that only decorate the screen (other apps, messages,
	 * synced apps), so it is read as useStaleCache: when no fresh reply can be had (the network
	 * fails or the reply is bad, or the call is cache-only), an expired cached reply is answered
	 * rather than an error. The second flag is passed only by Dashboard's messages button, on the
	 * UI thread, right after the background thread fetched the same URL; network calls are not
	 * allowed there, so it is read as cacheOnly: answer from the cache and never touch the
	 * network; with nothing usable cached, throw.
	 */
	public JSONArray cachedApiJSONArray(String url, long lifetime, boolean useStaleCache, boolean cacheOnly) throws Exception {
		// Keyed by the URL before request adds app_code, so the file name never depends on the app
		// code.
		File cacheFile = new File(PrognosisApp.getAppContext().getCacheDir(), "api_" + Utils.sha1(url));
		// lastModified is 0 for a missing file, hence the exists check; a lifetime of 0 or less is
		// never fresh. Example: with lifetime 3600000 (an hour), a reply written 59 minutes ago is
		// fresh.
		boolean fresh = cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() < lifetime;
		// A cache-only call takes an expired file only when stale replies are allowed.
		if (fresh || (cacheOnly && useStaleCache && cacheFile.exists())) {
			return new JSONArray(readCache(cacheFile));
		}
		// Reached with no file, or with an expired one while useStaleCache is false.
		if (cacheOnly) {
			throw new IOException("No cached reply for " + url);
		}
		try {
			String reply = new String(this.request(url, null, null).toByteArray(), "UTF-8");
			// Parsed before it is written, so a reply that is not a JSON array never replaces the
			// cached one.
			JSONArray result = new JSONArray(reply);
			// Written aside and renamed, so a reader never sees half a file.
			File tmp = new File(cacheFile.getPath() + ".tmp" + Thread.currentThread().getId());
			FileOutputStream os = new FileOutputStream(tmp);
			os.write(reply.getBytes("UTF-8"));
			os.close();
			tmp.renameTo(cacheFile);
			return result;
		} catch (Exception e) {
			// Any failure of fetch, parse or write lands here; the fallback takes whatever file
			// exists, fresh or not.
			if (useStaleCache && cacheFile.exists()) {
				e.printStackTrace();
				return new JSONArray(readCache(cacheFile));
			}
			throw e;
		}
	}

	private String readCache(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		return new String(bytes.toByteArray(), "UTF-8");
	}

	/**
	 * GET when body is null, otherwise POST with the given content type.
	 */
	private ByteArrayOutputStream request(String url, String contentType, byte[] body) throws Exception {
		if (this.appCode != null) {
			// The app code is URL-encoded here; the url itself is used as the caller passed it.
			// Example: "/list?x=1" gets "&app_code=", "/list" gets "?app_code=".
			url = url + (url.contains("?") ? "&" : "?") + "app_code=" + URLEncoder.encode(this.appCode, "UTF-8");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; a timeout throws like any other network error.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream os = connection.getOutputStream();
				os.write(body);
				os.close();
			}
			// Sends the request, with its body if any, and waits for the status line.
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(connection.getInputStream(), bytes);
			return bytes;
		} finally {
			// Runs on success and on every throw, the status check included.
			connection.disconnect();
		}
	}

	/**
	 * Closes in but not out; out is always an in-memory stream in this class.
	 */
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
	}
}
