/*
 * Remembers which login provider was last used, in a private preferences file, and rebuilds the
 * matching provider object from that stored name. getLoginService recreates the stored provider
 * and starts a silent sign-in on it. startLogin only constructs the provider for a newly chosen
 * name and leaves starting authentication to the caller. Names are compared with each provider
 * class's static getName, and a name that matches neither gives null.
 */
package com.norrerix.singlesignon;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerix.prognosis.PrognosisApp;

public class SingleSignOn {

	private static SingleSignOn sharedInstance = null;
	private SharedPreferences mPrefs;
	
	/**
	 * Created on first call from the application context, so every caller shares one preferences
	 * handle.
	 */
	public static SingleSignOn getSharedInstace() {
		if (sharedInstance == null) {
			sharedInstance = new SingleSignOn(PrognosisApp.getAppContext());
		}
		return sharedInstance;
	}

	public SingleSignOn(Context context) {
		super();
		mPrefs = context.getSharedPreferences("single_sign_on", Context.MODE_PRIVATE);
	}
	
	public void setSignedOnService(String serviceName) {
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("service_name", serviceName);
		// commit writes synchronously. SingleSignOnService.userLoggedIn calls this before its
		// network thread starts.
		ed.commit();
	}
	
	public SingleSignOnService getLoginService(SingleSignOnDelegate activity) {
		SingleSignOnService service = null;
		if (mPrefs.contains("service_name")) {
			
			String serviceName = mPrefs.getString("service_name", "");
			if (serviceName.equals(SingleSignOnServiceFacebook.getName())) {
				service = new SingleSignOnServiceFacebook(activity);
			}
			if (serviceName.equals(SingleSignOnServiceGooglePlus.getName())) {
				service = new SingleSignOnServiceGooglePlus(activity);
			}			
			if (service != null) {
				service.startSilentAuthentication();
			}
		}
		return service;
	}
	
	/**
	 * The name that startLogin takes to make a service like this one again; null for none.
	 */
	public static String getName(SingleSignOnService service) {
		if (service instanceof SingleSignOnServiceFacebook) {
			return SingleSignOnServiceFacebook.getName();
		}
		return service instanceof SingleSignOnServiceGooglePlus ? SingleSignOnServiceGooglePlus.getName() : null;
	}

	public SingleSignOnService startLogin(SingleSignOnDelegate activity, String serviceName) {
		SingleSignOnService service = null;
		if (serviceName.equals(SingleSignOnServiceFacebook.getName())) {
			service = new SingleSignOnServiceFacebook(activity);
		}
		if (serviceName.equals(SingleSignOnServiceGooglePlus.getName())) {
			service = new SingleSignOnServiceGooglePlus(activity);
		}			

		return service;
	}
}
