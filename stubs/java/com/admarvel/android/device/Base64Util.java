/*
 * Stand-in for the AdMarvel SDK's Base64 helper: encode hands the work to android.util.Base64 (flags
 * as android.util.Base64 defines them). Per the project rules it decodes nothing: decode exists only
 * so its caller compiles, and always throws.
 */
package com.admarvel.android.device;

import android.util.Base64;

public class Base64Util {

	public static String encode(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}

	public static byte[] decode(String input, int flags) {
		throw new UnsupportedOperationException("decoding is not provided by this stand-in");
	}
}
