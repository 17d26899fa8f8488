/*
 * Stand-in for Google Play services' connection result: a status code and, when the user can fix
 * the problem, the PendingIntent that starts the fix.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int statusCode;
	private final PendingIntent resolution;

	public ConnectionResult(int statusCode, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return statusCode;
	}

	public boolean hasResolution() {
		return statusCode != SUCCESS && resolution != null;
	}

	public PendingIntent getResolution() {
		return resolution;
	}
}
