/*
 * Stand-in for the AdMarvel SDK's utilities: only the reason a failed ad request reports.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum ErrorReason {
		SITE_ID_NOT_PRESENT
	}
}
