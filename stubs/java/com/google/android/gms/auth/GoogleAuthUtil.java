/*
 * Stand-in for Google Play services' auth utility: returns an access token for an account and
 * scope, generated on first request and kept in SharedPreferences. No network.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		if (accountName == null || accountName.length() == 0) {
			throw new IllegalArgumentException("no account");
		}
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("gms_stand_in_tokens", Context.MODE_PRIVATE);
		String key = accountName + " " + scope;
		synchronized (GoogleAuthUtil.class) {
			if (!prefs.contains(key)) {
				prefs.edit().putString(key, UUID.randomUUID().toString().replace("-", "")).commit();
			}
			return prefs.getString(key, null);
		}
	}
}
