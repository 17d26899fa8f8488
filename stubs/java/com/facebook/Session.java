/*
 * Stand-in for the Facebook SDK 3 session: an interactive open signs in a local stand-in account
 * (id derived from the device and app, name "Stand-in User") with a generated access token and
 * remembers it in SharedPreferences; a silent open only restores such an earlier sign-in. Status
 * callbacks run on the main looper. No network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String PREFS = "facebook_stand_in_session";
	private static final String STAND_IN_NAME = "Stand-in User";

	private static Session activeSession;

	private SessionState state = SessionState.CLOSED;
	private String accessToken;
	private String userId;
	private String userName;

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains("access_token") && allowLoginUI) {
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			String seed = androidId + "/" + activity.getPackageName();
			long id = UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
			prefs.edit()
				.putString("user_id", String.valueOf(id))
				.putString("user_name", STAND_IN_NAME)
				.putString("access_token", UUID.randomUUID().toString().replace("-", ""))
				.commit();
		}
		if (prefs.contains("access_token")) {
			session.state = SessionState.OPENED;
			session.accessToken = prefs.getString("access_token", null);
			session.userId = prefs.getString("user_id", null);
			session.userName = prefs.getString("user_name", STAND_IN_NAME);
		}
		activeSession = session;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.call(session, session.state, null);
				}
			});
		}
		return session.isOpened() ? session : null;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * The stand-in signs in without a login activity, so there is never a result to finish.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}
}
