package com.ralvatra.sdk;

import com.norrerix.test.AppTestRunner;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/** What the stub ad server recorded (GET /ads/_state), for the ad tests. */
public final class AdServer {
	public static JSONObject state(String kind) {
		try (InputStream in = new URL("http://" + AppTestRunner.SERVER + "/ads/_state").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject(kind);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int count(String kind, String key) {
		return state(kind).optInt(key);
	}
}
