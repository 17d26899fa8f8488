/*
 * Tests SettingsHelper against the stub server. The profile is only sent while unsynced, and it is
 * marked synced only when the server answers that it saved it. The local targeting extras fill
 * first from country detection and then from the saved profile.
 */
package com.norrerix.helper;

import static com.norrerix.test.StubServer.state;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerix.test.AppTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SettingsHelperTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SettingsHelper helper = new SettingsHelper(app);

	@Test
	public void syncDataMarksSyncedOnlyOnOk() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("settings", 0);
		String user = "s" + System.nanoTime();
		prefs.edit().putString("user_id", user).commit();
		helper.syncData(); // synced defaults to true: nothing to send
		assertNull(state("profiles", user));

		prefs.edit().putBoolean("synced", false).putString("user_id", "").commit();
		helper.syncData(); // refused: blank user id
		assertFalse(prefs.getBoolean("synced", true));
		// Reflection points syncUrl at another path on the same server, whose 200 answer says
		// saved false; the flag must stay unsynced, so a 200 status alone is not enough.
		Field url = SettingsHelper.class.getDeclaredField("syncUrl");
		url.setAccessible(true);
		URL profileSync = (URL) url.get(helper);
		url.set(helper, new URL(profileSync, "/api/users/save")); // answers 200 {"saved": false}
		prefs.edit().putString("user_id", user).commit();
		helper.syncData();
		assertFalse(prefs.getBoolean("synced", true));
		// Restoring the real url lets the same call succeed and the profile appear in the server's
		// state.
		url.set(helper, profileSync);
		helper.syncData();
		assertTrue(prefs.getBoolean("synced", false));
		assertEquals(user, state("profiles", user).getString("user_id"));
	}

	@Test
	public void localExtrasOnlyAfterCountryDetectionAndProfileSave() {
		assertTrue(helper.getLocalExtra().isEmpty());
		helper.detectCountry();
		assertEquals(Map.of("country_code", "GB", "country_name", "United Kingdom", "region", "England", "city", "London"),
				helper.getLocalExtra());
		helper.setUserProfile("Resident", "Pediatrics", "a@b.org");
		Map<String, Object> extras = helper.getLocalExtra();
		// Four location keys plus role, keywords and specialty make seven.
		assertEquals(7, extras.size());
		assertEquals("resident pediatrics PED", extras.get("role") + " " + extras.get("keywords") + " " + extras.get("specialty"));
	}
}
