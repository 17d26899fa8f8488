package com.norrerix.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norrerix.prognosis.R;

/**
 * Registers the device for push notifications and sends the token to the app's server.
 */
public class GCMHelper {
	private Activity activity;

	public GCMHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Registration blocks, so it runs on its own thread; a failure is only printed.
	 */
	public void registerNotifications() {
		// Both values are read here on the calling thread; the thread below only uses these two.
		final Context context = this.activity.getApplicationContext();
		final String senderId = this.activity.getString(R.string.gcm_sender_id);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// register blocks until a token comes back or throws; when it throws, nothing
					// is stored and no push sync is started.
					String token = GoogleCloudMessaging.getInstance(context).register(senderId);
					SettingsHelper settingsHelper = SettingsHelper.getSharedInstace();
					settingsHelper.setGCM(token);
					settingsHelper.syncPush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
