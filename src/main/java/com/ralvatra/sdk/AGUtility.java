package com.ralvatra.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * URL building and small helpers shared by the SDK classes.
 * <p>
 * The ad server's host comes from the system property "ralvatra.host" and defaults to
 * d.ralvatra.com; the scheme follows the ssl flag. Ad metadata carries its own hosts in "env":
 * <pre>
 * {"delivery": {"http": {"hostname": "h:port", "path": "/ads/d"}, "https": {...}},
 *  "assets":   {"http": {...}, "https": {...}}}
 * </pre>
 * and an ad from the local cache has {"assets": {"file": {"hostname": "/local/folder"}}}.
 */
public class AGUtility {

	private static final String DEFAULT_HOST = "d.ralvatra.com";
	/**
	 * Shared by every call, for the AG_R cache buster.
	 */
	private static final Random random = new Random();

	public static float getScreenDensity(Context context) {
		// Pixels per dip, e.g. 2.0 on an xhdpi screen.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Reads a resource found through the given class, such as "/ag_assets/mraid.js", as UTF-8
	 * text. Returns null if it is missing or unreadable.
	 */
	public static String getFileContentsFromJar(String path, Class<?> cls) {
		InputStream in = null;
		try {
			in = cls.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {if (in != null) in.close();}
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	private static String serverBase(boolean ssl) {
		// The property is read on every call, so a change applies to the next URL built.
		return (ssl ? "https://" : "http://") + System.getProperty("ralvatra.host", DEFAULT_HOST);
	}

	private static String encode(String value) {
		try {
			// A null value encodes as the empty string; spaces become '+'.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String generateSessionUrl(String chipKey, boolean ssl) {
		// Encoded here because appendUrlQueryParameter takes values already encoded.
		return appendUrlQueryParameter(serverBase(ssl) + "/ads/session", "CHIP_KEY", encode(chipKey));
	}

	/**
	 * The reserved parameters: AG_R a random cache buster, AG_LT the local time, CHIP_KEY.
	 */
	public static String generateAdUrl(String spotId, String chipKey, boolean ssl) {
		// URLEncoder gives '+' for a space, which in a path is a literal plus, so it becomes %20;
		// a real '+' was already encoded as %2B. Example: spot "a b" gives /ads/spot/a%20b.
		String url = serverBase(ssl) + "/ads/spot/" + encode(spotId).replace("+", "%20");
		// 0 to Integer.MAX_VALUE - 1, never negative.
		url = appendUrlQueryParameter(url, "AG_R", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
		// Local time of the device, year first, to the second; a new format per call since
		// SimpleDateFormat keeps state.
		url = appendUrlQueryParameter(url, "AG_LT", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
		url = appendUrlQueryParameter(url, "CHIP_KEY", encode(chipKey));
		return url;
	}

	/**
	 * Base URL from one env block: "file" gives file://hostname, otherwise the https or http
	 * entry is used as scheme://hostname + path. Missing entries fall back to the ad server.
	 */
	private static String urlBaseFromHosts(JSONObject hosts, boolean ssl) {
		if (hosts != null) {
			JSONObject file = hosts.optJSONObject("file");
			// A file entry wins over http and https.
			if (file != null) {
				return "file://" + file.optString("hostname");
			}
			JSONObject host = hosts.optJSONObject(ssl ? "https" : "http");
			// An entry with an empty hostname falls back to the ad server, not to the other
			// scheme.
			if (host != null && host.optString("hostname").length() > 0) {
				// optString gives "" for a missing path, leaving just the host.
				return (ssl ? "https://" : "http://") + host.optString("hostname") + host.optString("path");
			}
		}
		return serverBase(ssl);
	}

	public static String getDeliveryUrlBaseFromEnvironment(JSONObject env, boolean ssl) {
		return urlBaseFromHosts(env != null ? env.optJSONObject("delivery") : null, ssl);
	}

	public static String getAssetsUrlBaseFromEnvironment(JSONObject env, boolean ssl) {
		return urlBaseFromHosts(env != null ? env.optJSONObject("assets") : null, ssl);
	}

	/**
	 * Joins with exactly one '/'. An empty or null path leaves the base unchanged.
	 */
	public static String appendUrlPathComponent(String base, String path) {
		if (path == null || path.length() == 0) {
			return base;
		}
		if (base == null || base.length() == 0) {
			return path;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + (path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Key and value must already be URL-encoded (AGAdJson encodes its targeting parameters
	 * before calling this).
	 */
	public static String appendUrlQueryParameter(String url, String key, String value) {
		if (url == null) {
			return null;
		}
		// '?' for the first parameter, '&' after that; a null value gives "key=".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + key + "=" + (value == null ? "" : value);
	}

	private static String replaceToken(String html, String name, String value) {
		// Tokens match only in upper case: the name "clickUrl" replaces every __CLICKURL__.
		return html.replace("__" + name.toUpperCase(Locale.US) + "__", value);
	}

	/**
	 * Replaces __ASSETS_URL__ and __DELIVERY_URL__ with the ad's base URLs, and __KEY__ (the key
	 * upper-cased) for each entry of "files" (asset URL), "clicks" and "interactions" (delivery
	 * URL) and "variables" (the value as it is).
	 */
	public static String replaceTokens(String html, JSONObject dictionary, boolean ssl) {
		if (html == null || dictionary == null) {
			return html;
		}
		JSONObject env = dictionary.optJSONObject("env");
		// Both bases are worked out once and used for every entry below.
		String assetsUrlBase = getAssetsUrlBaseFromEnvironment(env, ssl);
		String deliveryUrlBase = getDeliveryUrlBaseFromEnvironment(env, ssl);
		// The two base tokens go first, so a value inserted later that holds __ASSETS_URL__ stays
		// as it is.
		html = replaceToken(html, "ASSETS_URL", assetsUrlBase);
		html = replaceToken(html, "DELIVERY_URL", deliveryUrlBase);
		// Lists apply in this order; when two lists share a key, the first replaces the token and
		// the later ones find nothing.
		String[] lists = {"files", "clicks", "interactions", "variables"};
		for (String listName : lists) {
			JSONObject list = dictionary.optJSONObject(listName);
			if (list == null) {
				continue;
			}
			for (Iterator<?> keys = list.keys(); keys.hasNext(); ) {
				String key = (String)keys.next();
				// A value that is not a string is used in its string form.
				String value = list.optString(key);
				if (listName.equals("files")) {
					value = appendUrlPathComponent(assetsUrlBase, value);
				} else if (!listName.equals("variables")) {
					value = appendUrlPathComponent(deliveryUrlBase, value);
				}
				html = replaceToken(html, key, value);
			}
		}
		return html;
	}
}
