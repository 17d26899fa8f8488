/*
 * Stores the application context in a static field on creation, returned by getAppContext, and
 * registers a chip key from resources with TNController.
 */
package com.norrerix.prognosis;

import android.app.Application;
import android.content.Context;

import com.elrevio.wrapper.TNController;

public class PrognosisApp extends Application {
	private static Context context;


	@Override
	public void onCreate(){
		super.onCreate();
		context = getApplicationContext();
		TNController.getInstance().setChipKey(getApplicationContext(), getResources().getString(R.string.TN_CHIP_KEY));
	}

	public static Context getAppContext() {
		return PrognosisApp.context;
	}
}
