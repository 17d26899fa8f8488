/*
 * Returns the device's ANDROID_ID secure setting, read through the given context's content
 * resolver.
 */
package com.admarvel.android.device;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdHelper {
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

}
