/*
 * Static helpers that turn strings into a URL-encoded Base64Util form and back, plus a check
 * whether a package is installed.
 */
package com.admarvel.android.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.admarvel.android.device.Base64Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringCodec {

	static String encode(String input) {

		// The bytes use the platform default charset, while decode reads them back as US-ASCII.
		return URLEncoder.encode(Base64Util.encode(input.getBytes(), 8));
	}

	static boolean isPackageInstalled(Context context, String packageName) {
		
		boolean available = false;

		try {

			// Throws NameNotFoundException for an unknown package, which leaves available false.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			available = true;

		} catch (PackageManager.NameNotFoundException exception) {

		}

		return available;
	}

	static String decode(String input) {

		String result = "";
		
		try {
		
			result = new String(Base64Util.decode(URLDecoder.decode(input), 8), "US-ASCII");
		
		} catch (UnsupportedEncodingException exception) {

			Log.e("admarvel", Log.getStackTraceString(exception));
	
		}
		
		return result;
	}
	
}
