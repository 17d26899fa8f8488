/*
 * Keeps the user's profile, ad-targeting values, detected location, push token, dialog reminders
 * and enabled languages in three private preference files: "settings", "languages" and "geo". It
 * also posts pending data to servers. The profile and token setters commit with the "synced" or
 * "gcm_synced" flag set to false. syncData and syncPush check those flags, post the stored values,
 * and set the flag to true after a successful post. detectCountry fills the geo file that
 * getLocalExtra reads. The network methods wait for their request's result.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SettingsHelper {
	private SharedPreferences mPrefs;
	private static SettingsHelper sharedInstance = null;
	private SharedPreferences languagePrefs;
	private SharedPreferences geoPrefs;
	private URL syncUrl;
	private URL pushSyncUrl;
	private String geoUrl;
	private String app_code;
	private Context _context;
	
	/**
	 * Lazily creates one instance from the application context on the first call; later calls
	 * return that object. Instances built with the public constructor read the same preference
	 * files.
	 */
	public static SettingsHelper getSharedInstace()
	{
		if(sharedInstance == null) {
			sharedInstance = new SettingsHelper(PrognosisApp.getAppContext());
		}
		return sharedInstance;
	}
	
	public SettingsHelper(Context context) {
		mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);	
		languagePrefs = context.getSharedPreferences("languages", Context.MODE_PRIVATE);
		geoPrefs = context.getSharedPreferences("geo", Context.MODE_PRIVATE);
		app_code = context.getString(R.string.app_code);
		_context = context;
		// The URLs are parsed in order, so a malformed sync URL throws before pushSyncUrl and
		// geoUrl are set and leaves both null; the error is only printed.
		try {
			this.syncUrl = new URL(context.getString(R.string.setting_sync_url));
			this.pushSyncUrl = new URL(context.getString(R.string.push_sync_url));
			this.geoUrl = context.getString(R.string.geo_location_url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSettingsSaved() {
		return mPrefs.getBoolean("settings_saved", false);
	}
	
	public boolean isCountryDetected() {
		return geoPrefs.getBoolean("country_detected", false);
	}
	
	private String getKeywords() {
		return mPrefs.getString("targeting_keywords", "");
	}
	
	private String getRole() {
		return mPrefs.getString("targeting_role", "");
	}
	
	private String getSpecialty() {
		return mPrefs.getString("targeting_specialty", "");
	}

	/**
	 * The two parts are independent. Targeting values appear only after a profile was saved, and
	 * location only after detectCountry succeeded, with "--" for any missing location key. When
	 * neither flag is set the map is empty.
	 */
	public Map<String, Object> getLocalExtra() {
		HashMap<String, Object> localExtras = new HashMap<String, Object>();
		if (this.isSettingsSaved()) {
			localExtras.put("keywords", this.getKeywords());
			localExtras.put("role", this.getRole());
			localExtras.put("specialty", this.getSpecialty());
		}
		if (this.isCountryDetected()) {
			localExtras.put("country_code", geoPrefs.getString("country_code", "--"));
			localExtras.put("country_name", geoPrefs.getString("country_name", "--"));
			localExtras.put("region", geoPrefs.getString("region", "--"));
			localExtras.put("city", geoPrefs.getString("city", "--"));
		}
		return localExtras;
	}

	/**
	 * With no saved profile both values are empty, giving "m_profession:,m_specialty:".
	 */
	public String getMoPubKeywords() {
		
		String keywords = "m_profession:" + getRole();
		keywords += ",m_specialty:" + getSpecialty();
		return keywords;
	}
	
	public String getUserType() {
		return mPrefs.getString("user_type", "");
	}
	
	public String getUserSpecialty() {
		return mPrefs.getString("user_specialty", "");
	}
	
	public String getEmail() {
		return mPrefs.getString("email","");
	}
	
	/**
	 * Made once and persisted, as "android_" followed by a random UUID, so every later call and
	 * sync sends the same value. Because contains() is checked first, the default in the else
	 * branch is not what a missing key returns.
	 */
	public String getUserID() {
		String user_id;
		if (!mPrefs.contains("user_id")) {
			Editor ed = mPrefs.edit();
			user_id = "android_" + UUID.randomUUID().toString();
			ed.putString("user_id", user_id);
			ed.commit();
		}else {
			user_id = mPrefs.getString("user_id", "android_default_user_id");	
		}
		return user_id;
	}
	
	/**
	 * country_code and country_name are read with getString, so a response lacking either throws
	 * before commit and nothing is stored. city and region use optString and become empty strings
	 * when absent.
	 */
	public void detectCountry() {
		JSONObject result;
		NetworkHelper networkHelper = new NetworkHelper();
		try {			
			result = networkHelper.apiJSONObject(geoUrl);
			Editor ed = geoPrefs.edit();
			ed.putBoolean("country_detected", true);
			ed.putString("country_code", result.getString("country_code"));
			ed.putString("country_name", result.getString("country_name"));	
			ed.putString("city", result.optString("city"));
			ed.putString("region", result.optString("region"));
			ed.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * "synced" defaults to true, so nothing is sent until a setUserProfile call stores false.
	 * Unset keys go out as "INVALID_VALUE". Only a reply exactly equal to "Ok" marks the data
	 * synced; any other reply or an exception leaves the flag false for the next call.
	 */
	public void syncData() {
		boolean synced;
		synced = mPrefs.getBoolean("synced", true);
		if(!synced) {
			String[] keys = {"user_specialty", "user_type", "email", "user_id"};
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i < keys.length; i++) {
				params.add(new BasicNameValuePair(keys[i], mPrefs.getString(keys[i], "INVALID_VALUE")));
			}
			params.add(new BasicNameValuePair("device_model", android.os.Build.MODEL));             
			params.add(new BasicNameValuePair("device_os_name", "android"));			
			params.add(new BasicNameValuePair("device_os_codename", android.os.Build.VERSION.CODENAME));
			params.add(new BasicNameValuePair("device_os_version", android.os.Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("version",Utils.getVersionName()));
			params.add(new BasicNameValuePair("app_code", this.app_code));
			NetworkHelper networkHelper = new NetworkHelper();
			try {
				String response =  networkHelper.sendPost(syncUrl, params).toString();
				if(response.equals("Ok"))
				{
					Editor ed = mPrefs.edit();
					ed.putBoolean("synced", true);
					ed.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * All six keys are always present; unset ones hold "INVALID_VALUE".
	 */
	public JSONObject getUserProfile() {
		String[] keys = {"user_specialty", "user_type", "email", "targeting_role", "targeting_keywords", "targeting_specialty"};
		JSONObject profile = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			try {
				profile.put(keys[i], mPrefs.getString(keys[i], "INVALID_VALUE"));
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return profile;
	}
	
	/**
	 * Only keys present in the JSON are overwritten, so absent ones keep their stored values.
	 */
	public void setUserProfile(JSONObject profile) {
		String[] keys = {"user_specialty", "user_type", "email", "targeting_role", "targeting_keywords", "targeting_specialty"};
		Editor ed = mPrefs.edit();
		for (int i = 0; i < keys.length; i++) {
			if(profile.has(keys[i])) {
				ed.putString(keys[i], profile.optString(keys[i]));
			}
		}
		ed.putBoolean("settings_saved", true);
		ed.putBoolean("synced", false);
		ed.commit();
	}
	
	/**
	 * Labels map to targeting values by index through parallel arrays: userTypes with
	 * userTypeValues, and userSpecialty with userSpecialtyKeywords and userSpecialtyCodes. For
	 * example, a type at index 2 stores userTypeValues[2]. A label not in its array gives indexOf
	 * -1, and the lookup throws before commit.
	 */
	public void setUserProfile(String userType, String userSpecialty, String email) {
	   	Editor ed = mPrefs.edit();		
    	ed.putString("email", email);
    	ed.putString("user_type", userType);
    	ed.putString("user_specialty", userSpecialty);    	
    	List<String> userTypes = Arrays.asList(this._context.getResources().getStringArray(R.array.userTypes));
    	List<String> userSpecialties = Arrays.asList(this._context.getResources().getStringArray(R.array.userSpecialty));
    	String[] userTypeValues = this._context.getResources().getStringArray(R.array.userTypeValues);
    	String[] userSpecialtyKeywords = this._context.getResources().getStringArray(R.array.userSpecialtyKeywords);
    	String[] userSpecialtyCodes = this._context.getResources().getStringArray(R.array.userSpecialtyCodes);
    	    	
    	ed.putString("targeting_role", userTypeValues[userTypes.indexOf(userType)]);
    	ed.putString("targeting_keywords", userSpecialtyKeywords[userSpecialties.indexOf(userSpecialty)]);
    	ed.putString("targeting_specialty", userSpecialtyCodes[userSpecialties.indexOf(userSpecialty)]);

    	ed.putBoolean("settings_saved", true);
    	ed.putBoolean("synced", false);
    	ed.commit();
    	
    	ResultsSyncHelper.getSharedInstace().setResultsOutOfSync();
	}
	
	public void setGCM(String regID) {
		Editor ed = mPrefs.edit();
		ed.putString("gcm_token", regID);
		ed.putBoolean("gcm_synced", false);
		ed.commit();
	}
	
	public void syncPush() {
		// Runs only when a token exists and is marked unsent; a missing flag counts as sent. The
		// flag is set once sendPost returns without throwing, whatever the reply holds.
		if(!mPrefs.getString("gcm_token", "NO-TOKEN").equals("NO-TOKEN") && !mPrefs.getBoolean("gcm_synced", true)) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version", Utils.getVersionName()));
			params.add(new BasicNameValuePair("appcode", this.app_code));
			params.add(new BasicNameValuePair("type", "android"));
			params.add(new BasicNameValuePair("user_id", this.getUserID()));
			params.add(new BasicNameValuePair("gcm_id", mPrefs.getString("gcm_token", "NO-TOKEN")));
			NetworkHelper networkHelper = new NetworkHelper();
			try {
				networkHelper.sendPost(pushSyncUrl, params).toString();
				Editor ed = mPrefs.edit();
				ed.putBoolean("gcm_synced", true);
				ed.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}	
	
	/**
	 * True once setInvited was called with either value, since only the key's presence is tested,
	 * or when the stored remind-later count equals cases. With nothing stored the count reads 0,
	 * so invitedShown(0) is true.
	 */
	public boolean invitedShown(int cases) {
		return (mPrefs.contains("invited") || mPrefs.getInt("invite_remind_later", 0) == cases);
	}

	public void setInvited(boolean invited) {
		Editor ed = mPrefs.edit();
		ed.putBoolean("invited", invited);
		ed.commit();
	}
	
	public void setInviteRemindLater(int cases) {
		Editor ed = mPrefs.edit();
		ed.putInt("invite_remind_later", cases);
		ed.commit();
	}
	
	/**
	 * Same rule with "rated"; resetRatingDialog removes that key so only the count decides again.
	 */
	public boolean ratedShown(int cases) {
		return (mPrefs.contains("rated") || mPrefs.getInt("rate_remind_later", 0) == cases);
	}

	public void setRated(boolean rated) {
		Editor ed = mPrefs.edit();
		ed.putBoolean("rated", rated);
		ed.commit();
	}
	
	public void resetRatingDialog() {
		Editor ed = mPrefs.edit();
		ed.remove("rated");
		ed.commit();
	}
	
	public void setRateRemindLater(int cases) {
		Editor ed = mPrefs.edit();
		ed.putInt("rate_remind_later", cases);
		ed.commit();
	}

	/**
	 * English is on unless turned off; any other language is off until enabled.
	 */
	public boolean isLanguageEnabled(String langCode) {
		boolean defaultResult = false;
		if(langCode.equals("en"))
			defaultResult = true;
		return languagePrefs.getBoolean(langCode, defaultResult);
	}
	
	public void setLanguageStatus(String langCode, boolean enabled) {
		Editor ed = languagePrefs.edit();
		ed.putBoolean(langCode, enabled);
		ed.commit();
	}
}
