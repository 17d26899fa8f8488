/*
 * Signs in through Google Play services. A GoogleApiClient with the Plus login scope is connected.
 * On connection, a background thread fetches an OAuth token for the account, and then the person
 * and the token go to the base class's userLoggedIn on the UI thread. A silent start only
 * connects. An explicit start first checks Play services, and if the connection then fails with a
 * resolvable error, it launches the resolution screen under RC_SIGN_IN. onActivityResult clears
 * the pending flag and reconnects.
 */
package com.norrerix.singlesignon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.norrerix.prognosis.PrognosisApp;

import org.json.JSONObject;

public class SingleSignOnServiceGooglePlus extends SingleSignOnService implements 
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String SERVICE_NAME = "GooglePlus";

	private GoogleApiClient mGoogleApiClient;
	/**
	 * True while a resolution screen is showing, so further connection failures are ignored until
	 * onActivityResult clears it.
	 */
	private boolean mIntentInProgress;
	/**
	 * Set to true only by startAuthentication. It decides whether a connection failure opens the
	 * resolution screen or is only stored.
	 */
	private boolean mSignInClicked;
	private ConnectionResult mConnectionResult;

	private static final int RC_SIGN_IN = 100;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	
	public SingleSignOnServiceGooglePlus(SingleSignOnDelegate activity) {
		super(activity);
		Context context = PrognosisApp.getAppContext();

		mGoogleApiClient = new GoogleApiClient.Builder(context, this, this)
        	.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	public static String getName() {
		return SERVICE_NAME;
	}
	
	/**
	 * Returns true only when Play services is usable. For problems the user can fix, it also shows
	 * the platform error dialog, but it still returns false, so the caller reports loginFailed.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(PrognosisApp.getAppContext());
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)activity,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}	

	@Override
	public void startSilentAuthentication() {
		mSignInClicked = false;
		mGoogleApiClient.connect();
	}
	
	@Override
	public void startAuthentication() {
		if (activity != null) {
			activity.authenticationStarted();
		}
		if (checkPlayServices()) {
			mSignInClicked = true;
			mGoogleApiClient.connect();
		} else if (activity != null) {
			activity.loginFailed();
		}
	}

	private void resolveSignInError() {
		// A failure with no resolution is dropped, and the delegate hears nothing.
		if (mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				Activity activity = (Activity)this.activity;
				activity.startIntentSenderForResult(mConnectionResult
						.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution can't be launched, connecting again produces a fresh failure
				// result to retry with.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!mIntentInProgress) {
			mConnectionResult = result;

			if (mSignInClicked) {
				resolveSignInError();
			}
		}

	}

	@Override
	public void onConnected(Bundle arg0) {
		final Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

		final Activity activity = (Activity)this.activity;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getToken blocks, so it runs off the UI thread. An exception here is only
					// logged, and the delegate gets no callback.
					final String accessToken = GoogleAuthUtil.getToken(
							activity,
							Plus.AccountApi.getAccountName(mGoogleApiClient),
							"oauth2:https://www.googleapis.com/auth/plus.login");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							userLoggedIn(currentPerson, accessToken);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();		
		
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		mGoogleApiClient.connect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == RC_SIGN_IN) {
	        // A cancelled resolution clears the explicit-login flag, so the reconnect below stores
	        // any new failure instead of reopening the screen.
	        if (resultCode != Activity.RESULT_OK) {
	            mSignInClicked = false;
	        }
	 
	        mIntentInProgress = false;
	 
	        if (!mGoogleApiClient.isConnecting()) {
	            mGoogleApiClient.connect();
	        }
	    }
	}

    private JSONObject getNormalizedUser(Person user) {
    	JSONObject object = null;
    	try {
			object = new JSONObject();
			object.put("profile_image", user.getImage().getUrl());
			object.put("name", user.getDisplayName());
			object.put("id", user.getId());
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
    	return object;
    }

    private void userLoggedIn(Person user, String accessToken) {
    	try {
	    	JSONObject authInfo = new JSONObject();
	    	authInfo.put("service", SERVICE_NAME);
	    	authInfo.put("access_token", accessToken);
	    	authInfo.put("id", user.getId());
	    	JSONObject normalizedUser = getNormalizedUser(user);
	    	// The raw user is made by parsing the Person's toString as JSON. If parsing throws,
	    	// the catch below ends the login without any callback.
	    	JSONObject jsonUser = new JSONObject(user.toString());
			userLoggedIn(authInfo, normalizedUser, jsonUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
