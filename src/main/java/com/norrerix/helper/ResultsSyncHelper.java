/*
 * Keeps login data and synced results in the "results" preferences and pushes local case scores to
 * a server. syncResults bundles scores, auth info, user data and an optional profile into one JSON
 * "data" form field, posts it, merges returned scores into "case_scores", stores the raw reply for
 * getResults and marks results synced until setResultsOutOfSync clears the flag. Listeners learn
 * that syncing started and ended through two broadcasts of the same intent and read isSyncing to
 * tell them apart.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsSyncHelper {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed to NetworkHelper as the cache interval
     * for the app list.
     */
    private static final long APPS_LIST_CHECK_INTERVAL = 1000 * 60 * 60 * 24;
    public static final String SYNCING_STATUS_CHANGED_NOTIFICATION = "Syncing-Status-Changed";
    
    private boolean resultsSyncing;
    private SharedPreferences mPrefs;
    private String appsURL;

    private LocalBroadcastManager broadcastManager;
    private Intent broadcastIntent;

    /**
     * Created lazily by getSharedInstace from the application context on its first call.
     */
    private static ResultsSyncHelper sharedInstance = null;

    public static ResultsSyncHelper getSharedInstace() {
	if (sharedInstance == null) {
	    sharedInstance = new ResultsSyncHelper(PrognosisApp.getAppContext());
	}
	return sharedInstance;
    }
    
    public ResultsSyncHelper(Context context) {
	this.mPrefs = context.getSharedPreferences("results", Context.MODE_PRIVATE);
	this.appsURL = context.getResources().getString(R.string.sync_apps_url);
	
	this.broadcastManager = LocalBroadcastManager.getInstance(PrognosisApp.getAppContext());
	// The same intent goes out at the start and the end of a sync and carries no extras, so
	// receivers call isSyncing to learn which.
	this.broadcastIntent = new Intent(ResultsSyncHelper.SYNCING_STATUS_CHANGED_NOTIFICATION);
    }
	
    public JSONArray getApps() throws Exception {
	NetworkHelper networkHelper = new NetworkHelper();
	JSONArray apps = networkHelper.cachedApiJSONArray(this.appsURL, ResultsSyncHelper.APPS_LIST_CHECK_INTERVAL, true);
	return apps;
    }

    public void setAuthenticationInfo(JSONObject authInfo) {
	SharedPreferences.Editor ed = this.mPrefs.edit();
	ed.putString("auth_info", authInfo.toString());
	ed.commit();
    }

    public void setUserData(JSONObject normalizedUser, JSONObject rawUser) {
	SharedPreferences.Editor ed = this.mPrefs.edit();
	ed.putString("normalized_user", normalizedUser.toString());
	ed.putString("raw_user", rawUser.toString());
	ed.commit();
    }

    /**
     * A missing key parses "{}" into an empty object; stored text that fails to parse gives null.
     */
    private JSONObject getJSONObjectFromPrefs(String key) {
	JSONObject object;
	try {
	    object = new JSONObject(this.mPrefs.getString(key, "{}"));
	} catch (Exception e) {
	    e.printStackTrace();
	    object = null;
	}
	return object;
    }

    public JSONObject getAuthenticationInfo() {
	return this.getJSONObjectFromPrefs("auth_info");
    }

    public JSONObject getNormalizedUser() {
	return this.getJSONObjectFromPrefs("normalized_user");
    }

    /**
     * Presence of the key is enough; the stored value is not checked.
     */
    public boolean isAuthenticated() {
	return this.mPrefs.contains("auth_info");
    }
    
    public boolean isSyncing() {
	return this.resultsSyncing;
    }
    
    /**
     * Runs only when authenticated and either not yet synced or forced. Whether it ends or throws
     * after the start broadcast, resultsSyncing is cleared and the end broadcast is sent.
     */
    public void syncResults(boolean forced) throws Exception {
	if (this.isAuthenticated()) {
	    // results_synced defaults to false, so a fresh store syncs on the first unforced call.
	    boolean resultsSynced = this.mPrefs.getBoolean("results_synced", false);
	    if ((!resultsSynced) || (forced)) {
		this.resultsSyncing = true;
		this.broadcastManager.sendBroadcast(this.broadcastIntent);
		try {
	    	CasesListManager casesListManager = new CasesListManager(PrognosisApp.getAppContext());
	    	JSONObject allScores = casesListManager.getAllScores();
	    	JSONObject authInfo = this.getAuthenticationInfo();
	    	JSONObject normalizedUser = this.getNormalizedUser();
	    	String appCode = PrognosisApp.getAppContext().getResources().getString(R.string.app_code);
	    	JSONObject data = new JSONObject();
	    	data.put("auth_info", authInfo);
	    	data.put("user_info", normalizedUser);
	    	data.put("user_id", SettingsHelper.getSharedInstace().getUserID());
	    	data.put("scores", allScores);
	    	data.put("app_code", appCode);
	    	// The profile is sent only once settings have been saved.
	    	if (SettingsHelper.getSharedInstace().isSettingsSaved()) {
	    	        JSONObject profileInfo = SettingsHelper.getSharedInstace().getUserProfile();
	    	        data.put("user_profile", profileInfo);
	    	}
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("data", data.toString()));
	    	NetworkHelper networkHelper = new NetworkHelper();
	    	JSONObject results = networkHelper.apiPostJSONObject(PrognosisApp.getAppContext().getResources().getString(R.string.results_sync_url), params);
	    	// A null reply leaves results_synced unchanged, so a later unforced call tries again.
	    	if (results != null) {
			JSONObject scores = null;
			try { 
			    // A reply without scores for this app code leaves local scores untouched, but the
			    // reply is still stored and marked synced below.
			    scores = results.getJSONObject("scores").getJSONObject(appCode);
			} catch (Exception e) { e.printStackTrace();}
			if (scores != null) {
			    SharedPreferences scorePrefs = PrognosisApp.getAppContext().getSharedPreferences("case_scores", Context.MODE_PRIVATE);
			    SharedPreferences.Editor ed = scorePrefs.edit();
			    Iterator<?> keys = scores.keys();
			    while (keys.hasNext()) {
				String key = (String) keys.next();
				int score = scores.getInt(key);
				// Scores are merged by keeping the higher value; a local value missing is treated
				// as NOT_PLAYED (-10), so any server score is taken.
				if (score > scorePrefs.getInt(key, CasesListManager.NOT_PLAYED)) {
				    ed.putInt(key, score);
				}
			    }
			    ed.commit();
			}
			SharedPreferences.Editor ed = this.mPrefs.edit();
			ed.putString("user_results", results.toString());
			ed.putBoolean("results_synced", true);
			ed.commit();
			if (results.has("profile")) {
			    SettingsHelper.getSharedInstace().setUserProfile(results.getJSONObject("profile"));
			}
		    }
		} finally {
		    this.resultsSyncing = false;
		    this.broadcastManager.sendBroadcast(this.broadcastIntent);
		}
	    }
	}
    }
    
    /**
     * Reads the reply stored by syncResults; a missing "scores" object or a missing app code gives
     * null.
     */
    public JSONObject getResults(String appcode) {
	try {
	    JSONObject scores = new JSONObject(this.mPrefs.getString("user_results", "{}")).getJSONObject("scores");
	    if (scores.has(appcode)) {
		try {
		    JSONObject results = scores.getJSONObject(appcode);
		    return results;
		} catch (JSONException e) {
		    // an app without scores may come back as an empty array
		    JSONArray results = scores.getJSONArray(appcode);
		    if ((results != null) && (results.length() == 0)) {
			return new JSONObject();
		    }
		    e.printStackTrace();
		    return null;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }
    
    /**
     * Clearing the flag makes the next unforced syncResults call run again.
     */
    public void setResultsOutOfSync() {
    	SharedPreferences.Editor ed = this.mPrefs.edit();
    	ed.putBoolean("results_synced", false);
    	ed.commit();
    }

}
