package com.norrerix.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norrerix.prognosis.BuildConfig;
import com.norrerix.prognosis.PrognosisApp;
import com.norrerix.prognosis.ShowTextMessage;

import java.security.MessageDigest;
import java.util.Date;

public class Utils {

	/**
	 * Opens ShowTextMessage with the error; the exception goes along so its stack trace can be
	 * shown and emailed.
	 */
	public static void showError(Activity activity, String title, Exception e) {
		Intent intent = new Intent(activity, ShowTextMessage.class);
		intent.putExtra("title", title);
		// Some exceptions carry no message; toString still gives the class name.
		intent.putExtra("text", e.getMessage() != null ? e.getMessage() : e.toString());
		// Exception is Serializable, so it can travel in the Intent as an extra.
		intent.putExtra("exception", e);
		activity.startActivity(intent);
	}

	public static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Compares dotted version numbers part by part, a missing part counting as 0, so
	 * "4.1.9" < "4.2" < "4.2.5". A part that is not a number counts as 0.
	 */
	public static int compareVersions(String a, String b) {
		// split takes a regex, so the dot is escaped. Example: "4.1.9" against "4.2" differs at
		// the second part, 1 < 2, and gives -1.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// Runs to the longer length, so "4.2" and "4.2.0" compare as equal.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? toInt(pa[i]) : 0;
			int vb = i < pb.length ? toInt(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static int toInt(String part) {
		try {
			// trim lets " 2" count as 2.
			return Integer.parseInt(part.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isAppInstalled(String packageName) {
		try {
			PrognosisApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Lowercase hex SHA-1 of the UTF-8 bytes.
	 */
	public static String sha1(String text) {
		StringBuilder hex = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			for (int i = 0; i < digest.length; i++) {
				// & 0xff turns the signed byte into 0..255 and %02x pads it, so a digest gives 40
				// characters.
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty if the digest could not be computed.
		return hex.toString();
	}

	/**
	 * "today", "1 day ago", "n days ago", then months (30 days) and years (365 days). A date in
	 * the future reads as "today".
	 */
	public static String dateAgo(Date date) {
		// Whole days by integer division, so 47 hours is 1 day and a future date gives 0 or less.
		// Example: 59 days gives "1 month ago", 400 days "1 year ago".
		long days = (new Date().getTime() - date.getTime()) / (24L * 60 * 60 * 1000);
		if (days < 1) {
			return "today";
		} else if (days < 30) {
			return plural(days, "day");
		} else if (days < 365) {
			return plural(days / 30, "month");
		}
		return plural(days / 365, "year");
	}

	private static String plural(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s") + " ago";
	}
}
