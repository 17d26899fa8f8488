/*
 * Stand-in for Google Cloud Messaging's push registration: register() returns a registration token
 * generated once per sender and kept in SharedPreferences, so registering again gives the same
 * token. No network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		String key = "token_" + String.join(",", senderIds);
		if (!prefs.contains(key)) {
			prefs.edit().putString(key, "standin-" + UUID.randomUUID().toString().replace("-", "")).commit();
		}
		return prefs.getString(key, null);
	}
}
