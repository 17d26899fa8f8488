/*
 * Tests that each PrognosisAnalytics call leaves one event, in call order, in the database where
 * Mixpanel stores pending events.
 */
package com.norrerix.helper.analytics;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PrognosisAnalyticsTest {
	/** The events Mixpanel has stored to send, a line each: name and the app's own properties. */
	public static String events() {
		// Rows are read in _id order, and each line lists only the five properties the app sets,
		// so Mixpanel's own properties never show.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
		StringBuilder all = new StringBuilder();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT data FROM events ORDER BY _id", null)) {
			while (c.moveToNext()) {
				JSONObject event = new JSONObject(c.getString(0)), properties = event.getJSONObject("properties");
				all.append(event.getString("event"));
				for (String key : new String[] {"file", "investigations", "management", "score", "network"}) {
					if (properties.has(key)) {
						all.append(' ').append(key).append('=').append(properties.get(key));
					}
				}
				all.append('\n');
			}
		} catch (Exception e) {
			// no events stored yet
		}
		// An open or read failure returns whatever was appended before it, which is empty when no
		// database exists yet.
		return all.toString();
	}

	@Test
	public void events_are_recorded() {
		PrognosisAnalytics.trackAppStart();
		PrognosisAnalytics.trackPlay("case1.json");
		// A null management array is recorded as an empty list.
		PrognosisAnalytics.trackFinish("case1.json", new boolean[] {true, false}, null);
		PrognosisAnalytics.trackDownload("case2.json");
		PrognosisAnalytics.trackDownloadError("nosuch.json");
		PrognosisAnalytics.trackShare("case1.json", 8);
		PrognosisAnalytics.trackAdImpression("MobileTheory");
		PrognosisAnalytics.trackAdFail();
		// Events are stored after the calls return, so the test waits for the last one, Ad Fail,
		// before comparing the full text.
		Loop.until(() -> events().endsWith("Ad Fail\n"));
		assertEquals("App Start\nPlay Case file=case1.json\n"
				+ "Finish Case file=case1.json investigations=[true,false] management=[]\n"
				+ "Download Case file=case2.json\nDownload Error file=nosuch.json\nShare Case file=case1.json score=8\n"
				+ "Ad Impression network=MobileTheory\nAd Fail\n", events());
	}
}
