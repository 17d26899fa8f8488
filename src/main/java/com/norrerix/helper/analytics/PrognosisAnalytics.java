/*
 * Each public method builds a JSONObject of properties and passes it to track with a fixed event
 * name. track looks up the Mixpanel instance through TNController with the app context on every
 * call. A property that fails to be added is only printed, and the event is still sent with the
 * properties that were added.
 */
package com.norrerix.helper.analytics;

import com.elrevio.wrapper.TNController;
import com.norrerix.prognosis.PrognosisApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records app events as Mixpanel events, through the Mixpanel instance the ad wrapper keeps.
 */
public class PrognosisAnalytics {

	public static void trackAppStart() {
		track("App Start", new JSONObject());
	}

	public static void trackPlay(String file) {
		track("Play Case", properties("file", file));
	}

	/**
	 * The choices go along as arrays of true/false in row order.
	 */
	public static void trackFinish(String file, boolean[] investigationChoices, boolean[] managementChoices) {
		JSONObject properties = properties("file", file);
		// If a put throws, the event is still tracked, with only the properties added before it.
		try {
			properties.put("investigations", toJSON(investigationChoices));
			properties.put("management", toJSON(managementChoices));
		} catch (Exception e) {
			e.printStackTrace();
		}
		track("Finish Case", properties);
	}

	public static void trackDownload(String file) {
		track("Download Case", properties("file", file));
	}

	public static void trackDownloadError(String file) {
		track("Download Error", properties("file", file));
	}

	public static void trackShare(String file, int score) {
		JSONObject properties = properties("file", file);
		try {
			properties.put("score", score);
		} catch (Exception e) {
			e.printStackTrace();
		}
		track("Share Case", properties);
	}

	public static void trackAdFail() {
		track("Ad Fail", new JSONObject());
	}

	public static void trackAdImpression(String network) {
		track("Ad Impression", properties("network", network));
	}

	/**
	 * A failed put gives an empty object, which is still tracked.
	 */
	private static JSONObject properties(String key, Object value) {
		JSONObject properties = new JSONObject();
		try {
			properties.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties;
	}

	private static JSONArray toJSON(boolean[] choices) {
		JSONArray array = new JSONArray();
		// A null array gives an empty JSON array instead of throwing; {true, false} becomes
		// [true,false].
		for (int i = 0; choices != null && i < choices.length; i++) {
			array.put(choices[i]);
		}
		return array;
	}

	/**
	 * Analytics never stops the app: a failure is only printed.
	 */
	private static void track(String event, JSONObject properties) {
		try {
			// The instance is looked up on each call and never kept in a field.
			TNController.getInstance().getMixPanelInstance(PrognosisApp.getAppContext()).track(event, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
