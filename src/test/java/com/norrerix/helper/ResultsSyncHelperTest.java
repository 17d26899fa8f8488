package com.norrerix.helper;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerix.prognosis.R;
import com.norrerix.test.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ResultsSyncHelperTest {
	@Test
	public void sync_merges_with_the_server() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ResultsSyncHelper sync = ResultsSyncHelper.getSharedInstace();
		SharedPreferences scores = app.getSharedPreferences("case_scores", 0);
		scores.edit().putInt("a.json", 8).commit();
		SettingsHelper.getSharedInstace().setUserProfile("Nurse", "Surgery", "n@example.com");
		// Not signed in: nothing is sent.
		sync.syncResults(true);
		assertNull(sync.getResults("prognosis_infectious"));

		// nanoTime gives a new user each run, so results from earlier runs can't match.
		JSONObject auth = new JSONObject().put("service", "Facebook").put("access_token", "t" + System.nanoTime())
				.put("id", "sync" + System.nanoTime());
		// The user is saved on the server first, since the sync is accepted only for a saved user.
		new NetworkHelper().apiPostJSONObject(app.getString(R.string.comments_save_user_url), auth);
		sync.setAuthenticationInfo(auth);
		sync.syncResults(true);
		assertEquals("{\"a.json\":8}", sync.getResults("prognosis_infectious").toString());
		// An app without scores comes back as []; an app not synced at all has none.
		assertEquals(0, sync.getResults("prognosis_cardiology").length());
		assertNull(sync.getResults("prognosis_neurology"));

		// Another device of the same user: the server's scores and profile are taken, its own kept.
		scores.edit().clear().putInt("b.json", 3).commit();
		// Clearing settings drops the local profile, so the type and specialty must come from the
		// server.
		app.getSharedPreferences("settings", 0).edit().clear().commit();
		sync.syncResults(true);
		assertEquals(8, scores.getInt("a.json", 0));
		assertEquals(3, scores.getInt("b.json", 0));
		assertEquals("Nurse", SettingsHelper.getSharedInstace().getUserType());
		// SUR is the specialty code derived from Surgery.
		assertEquals("SUR", SettingsHelper.getSharedInstace().getLocalExtra().get("specialty"));
	}
}
