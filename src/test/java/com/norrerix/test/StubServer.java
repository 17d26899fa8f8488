package com.norrerix.test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** Asks the stub server directly, e.g. what it recorded (/api/_state, /ads/_state). */
public final class StubServer {
	private StubServer() {
	}

	/** GET, or POST of a JSON body, to the stub server; returns the body. */
	public static String call(String path, String json) {
		try {
			// Plain http to SERVER, whatever scheme the app itself uses.
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppTestRunner.SERVER + path).openConnection();
			if (json != null) {
				// Writing a body turns the request into a POST; with json null it stays a GET.
				c.setDoOutput(true);
				try (OutputStream os = c.getOutputStream()) {
					os.write(json.getBytes("UTF-8"));
				}
			}
			// "\\A" makes the whole body one token. An empty body or an error status throws and is
			// wrapped below.
			return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the app backend recorded under kind (profiles, push, surveys, results) for key. */
	public static JSONObject state(String kind, String key) {
		// null when nothing is recorded for key.
		return json("/api/_state?kind=" + kind).optJSONObject(key);
	}

	/** The ad server's counters or records of one kind. */
	public static JSONObject ads(String kind) {
		try {
			return json("/ads/_state").getJSONObject(kind);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** One ad server counter; with key null, the kind is a counter itself. */
	public static int adCount(String kind, String key) {
		// optInt gives 0 for a counter that is absent, so an unseen key counts as 0.
		return key == null ? json("/ads/_state").optInt(kind) : ads(kind).optInt(key);
	}

	/** The JSON object the stub server answers at path. */
	public static JSONObject json(String path) {
		try {
			return new JSONObject(call(path, null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
