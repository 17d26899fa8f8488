/*
 * Signs in through the Facebook SDK session. Opening the active session, either silently or with
 * the login screen, fires the status callback, and an open session then loads the user's profile.
 * The profile comes from a copy cached in private preferences if one exists. Otherwise it comes
 * from an asynchronous me request, whose result is then cached. The profile is turned into auth
 * info (service name, session token, id) and a normalized user (id, name, square picture address)
 * before the base class's userLoggedIn takes over.
 */
package com.norrerix.singlesignon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.norrerix.prognosis.PrognosisApp;

import org.json.JSONObject;

public class SingleSignOnServiceFacebook extends SingleSignOnService {
	private static final String SERVICE_NAME = "Facebook";
	private SharedPreferences mPrefs;

	
	public SingleSignOnServiceFacebook(SingleSignOnDelegate activity) {
		super(activity);
		mPrefs = PrognosisApp.getAppContext().getSharedPreferences("single_sign_on_facebook", Context.MODE_PRIVATE);
	}

	public static String getName() {
		return SERVICE_NAME;
	}
	
	@Override
	public void startSilentAuthentication() {
		Session.openActiveSession((Activity)activity, false, callback);
	}
	
	@Override
	public void startAuthentication() {
		Session.openActiveSession((Activity)activity, true, callback);
	}
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception e) {
        	// The callback fires on each session state change, and only an open session goes on. A
        	// closed or failed session sends nothing to the delegate.
        	if (session.isOpened()) {
	        	getUserInfo();
        	}
        }
    };

    
	public void getUserInfo()
	{
		if (activity != null) {
			activity.authenticationStarted();
		}
				
		// A cached profile skips the network call. If the cached text fails to parse, execution
		// falls through to a fresh request.
		if (mPrefs.contains("facebook_user")) {
	    	try {
	    		JSONObject user = new JSONObject(mPrefs.getString("facebook_user","{}"));
	    		userLoggedIn(user);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
      	  @Override
      	  public void onCompleted(GraphUser user, Response response) {
      		  if (user != null) {
      			  userLoggedIn(user.getInnerJSONObject());
      			  SharedPreferences.Editor ed = mPrefs.edit();
      			  ed.putString("facebook_user", user.getInnerJSONObject().toString());
	      		  ed.commit();
      		  } else {
      			  activity.loginFailed();
      		  }
      	  }
      	}).executeAsync();		
        
	}

    private JSONObject getNormalizedUser(JSONObject user) {
    	JSONObject object = null;
    	try {
	    	object = new JSONObject();
			// The picture address is built from the id alone, with a fixed 150 by 150 square size.
			String profileImage = "http://graph.facebook.com/" + user.getString("id") + "/picture?width=150&height=150&type=square";			
			object.put("profile_image", profileImage);
			object.put("name", user.getString("name"));
			object.put("id", user.getString("id"));
		} catch (Exception e) {
			e.printStackTrace();
			// A missing id or name gives null, and that null is still passed on as the normalized
			// user.
			object = null;
		}
    	return object;
    }
    
    private void userLoggedIn(JSONObject user) {
    	try {
	    	JSONObject authInfo = new JSONObject();
	    	authInfo.put("service", SERVICE_NAME);
	    	authInfo.put("access_token", Session.getActiveSession().getAccessToken());
	    	authInfo.put("id", user.getString("id"));
	    	JSONObject normalizedUser = getNormalizedUser(user);
			userLoggedIn(authInfo, normalizedUser, user);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the login screen's result on to the SDK session, which then fires the status
		// callback.
		Session.getActiveSession().onActivityResult((Activity)activity, requestCode, resultCode, data);
	}

    
}
