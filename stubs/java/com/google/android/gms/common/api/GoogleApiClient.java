/*
 * Stand-in for Google Play services' API client: connect() signs in, asynchronously on the main
 * looper, with the device's stand-in Google account (derived from the device and app) and calls
 * onConnected. The stand-in serves every API and scope it is built with. No network.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.UUID;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context.getApplicationContext(), callbacks, failedListener);
		}
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	/**
	 * This listener is never called here, whereas Play services reports a failed connection to it.
	 */
	private final OnConnectionFailedListener failedListener;
	private boolean connecting;
	private String accountName;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		if (connecting || accountName != null) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				String seed = androidId + "/" + context.getPackageName();
				long id = UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE;
				accountName = "standin." + id + "@example.com";
				callbacks.onConnected(null);
			}
		});
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * Stand-in only: the account the client is connected with, or null before it connects.
	 */
	public String getConnectedAccountName() {
		return accountName;
	}
}
