/*
 * Base class for login providers. A subclass authenticates and then calls userLoggedIn. That
 * method records the provider name and posts the auth info, on a background thread, to the address
 * in comments_save_user_url. Only when the reply has "saved" set to true does it store the auth
 * and user data in ResultsSyncHelper. It then reports success or failure to the delegate on the UI
 * thread.
 */
package com.norrerix.singlesignon;

import android.app.Activity;
import android.content.Intent;

import com.norrerix.helper.NetworkHelper;
import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.prognosis.R;

import org.json.JSONObject;

public abstract class SingleSignOnService {
	protected SingleSignOnDelegate activity;
	
	public SingleSignOnService(SingleSignOnDelegate activity) {
		this.activity = activity;
	}

	public static String getName() {
		return "ABSTRACT";
	}
	
	public abstract void startSilentAuthentication();
	public abstract void startAuthentication();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	
	protected void userLoggedIn(final JSONObject authInfo, final JSONObject normalizedUser, final JSONObject rawUser) {
		try {
			// The provider name is recorded before the server answers, so it stays stored even
			// when saving then fails.
			SingleSignOn.getSharedInstace().setSignedOnService(authInfo.getString("service"));
			
			// The delegate must be an Activity, because getString and runOnUiThread are called on
			// it.
			final Activity _activity = (Activity)activity;
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					boolean userSaved = false;
					try {
						NetworkHelper networkHelper = new NetworkHelper();
						JSONObject results =  networkHelper.apiPostJSONObject(_activity.getString(R.string.comments_save_user_url), authInfo);
						if (results.has("saved") && results.getBoolean("saved")) {
							ResultsSyncHelper.getSharedInstace().setAuthenticationInfo(authInfo);
							ResultsSyncHelper.getSharedInstace().setUserData(normalizedUser, rawUser);
							userSaved = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A missing "saved" flag, a false value and any exception from the request all
					// end in loginFailed.
					final boolean success = userSaved;
					if (activity != null) {
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (success) {
									activity.userLoggedIn(authInfo, normalizedUser, rawUser);
								} else {
									activity.loginFailed();
								}
							}
						});
					}		
				}
			}).start();		
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}

}
