/*
 * Tests the CaseLog screen and the profile form against the stub server. Signing in with the
 * Facebook and Google buttons gates the results sync, a reopened screen restores the last service
 * silently, and a result delivered after recreation is taken by the new screen. The synced apps
 * list shows loading, error and per-app results, and its rows launch an app, do nothing or link to
 * the store. The profile saved in Settings or in CaseLog's panel fills the targeting extras and is
 * sent at Dashboard start.
 */
package com.norrerix.prognosis;

import static com.norrerix.test.StubServer.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.Utils;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class CaseLogTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void signIn() throws Exception {
		// A key unique to this run keeps results left on the stub server from satisfying the waits
		// below.
		String key = "signin" + System.nanoTime();
		app.getSharedPreferences("case_scores", 0).edit().putInt(key, 8).commit();
		// A cached Facebook user without an id: the server won't save it.
		app.getSharedPreferences("single_sign_on_facebook", 0).edit().putString("facebook_user", "{\"id\":\"\",\"name\":\"N\"}").commit();
		CaseLog log = Robolectric.buildActivity(CaseLog.class).setup().get();
		log.findViewById(R.id.facebookButton).performClick();
		// The stored service name shows the attempt has run; the extra second gives a late
		// authentication time to appear before the test asserts there is none.
		Loop.until(() -> app.getSharedPreferences("single_sign_on", 0).contains("service_name"));
		Loop.settle(1000);
		assertFalse(ResultsSyncHelper.getSharedInstace().isAuthenticated());
		assertEquals(View.VISIBLE, visibility(log, R.id.loginButtons));
		assertEquals(View.GONE, visibility(log, R.id.loginLoadingView));

		log.findViewById(R.id.googleButton).performClick();
		// The loading view shows at once on the click, before the sign-in completes.
		assertEquals(View.VISIBLE, visibility(log, R.id.loginLoadingView));
		Loop.until(() -> visibility(log, R.id.userProfile) == View.VISIBLE);
		assertEquals(View.GONE, visibility(log, R.id.loginButtons));
		assertEquals("Stand-in User", text(log.getWindow().getDecorView(), R.id.userName));
		// Saved on the server, so the results sync is accepted.
		String user = "GooglePlus:" + ResultsSyncHelper.getSharedInstace().getAuthenticationInfo().getString("id");
		// The server keeps results under the service name and the user id joined by a colon; the
		// wait ends once key:8 is there.
		Loop.until(() -> String.valueOf(state("results", user)).contains(key + "\":8"));

		// Opening the case log again restores the last service silently, which signs in and syncs again.
		app.getSharedPreferences("case_scores", 0).edit().putInt(key, 9).commit();
		Robolectric.buildActivity(CaseLog.class).setup();
		// Seeing 9 on the server proves that the silent restore both signed in and synced again.
		Loop.until(() -> String.valueOf(state("results", user)).contains(key + "\":9"));

		// Signed out, and turned while signing in for the first time: the new screen takes the sign-in's result.
		app.getSharedPreferences("results", 0).edit().remove("auth_info").commit();
		// Removing the saved auth info and the sign-on record signs out, so the next screen starts
		// at the login buttons.
		app.getSharedPreferences("single_sign_on", 0).edit().clear().commit();
		ActivityController<CaseLog> turned = Robolectric.buildActivity(CaseLog.class).setup();
		turned.get().findViewById(R.id.googleButton).performClick();
		// Recreation replaces the activity, so the result with request code 100 goes to the new
		// instance, which must finish the sign-in.
		turned.recreate();
		turned.get().onActivityResult(100, Activity.RESULT_OK, null);
		Loop.until(() -> visibility(turned.get(), R.id.userProfile) == View.VISIBLE);
	}

	@Test
	public void caseLog() throws Exception {
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "log" + System.nanoTime());
		// A broken cached apps list: it can't be loaded.
		File cache = new File(app.getCacheDir(), "api_" + Utils.sha1(app.getString(R.string.sync_apps_url)));
		try (FileOutputStream out = new FileOutputStream(cache)) {
			out.write("[{".getBytes());
		}
		CaseLog broken = Robolectric.buildActivity(CaseLog.class).setup().get();
		Loop.until(() -> visibility(broken, R.id.appsLoadingErrorView) == View.VISIBLE);
		assertEquals(View.GONE, visibility(broken, R.id.appsLoadingView));
		// With the broken cache gone, the next screen loads the list normally.
		cache.delete();

		ActivityController<CaseLog> controller = Robolectric.buildActivity(CaseLog.class).create();
		CaseLog log = controller.get();
		// After create alone, before start, the screen already shows its loading view.
		assertEquals(View.VISIBLE, visibility(log, R.id.appsLoadingView));
		controller.start().resume().visible();
		ListView list = log.findViewById(R.id.syncedAppsList);
		// Three rows: this app, Cardiology and Pediatrics, in that order.
		Loop.until(() -> list.getChildCount() == 3);
		assertEquals(View.GONE, visibility(log, R.id.appsLoadingView));
		assertEquals("Prognosis: Cardiology", text(list.getChildAt(1), R.id.appName));
		assertEquals("Not synced yet", text(list.getChildAt(0), R.id.appResults));
		// A sync the server refuses (a stale sign-in) ends all the same: the rows are not left busy.
		ResultsSyncHelper sync = ResultsSyncHelper.getSharedInstace();
		// A stale token the server rejects makes syncResults throw IOException. The syncing flag
		// is still cleared, and after a settle row 0 shows its results again instead of a spinner.
		sync.setAuthenticationInfo(new JSONObject("{\"service\":\"Facebook\",\"access_token\":\"stale\",\"id\":\"0\"}"));
		try {
			sync.syncResults(true);
			fail();
		} catch (IOException expected) {
		}
		assertFalse(sync.isSyncing());
		Loop.settle(100);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.syncingProgress).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.appResults).getVisibility());

		app.getSharedPreferences("case_scores", 0).edit().putInt("a.json", 9).putInt("b.json", 5).commit();
		log.findViewById(R.id.facebookButton).performClick();
		// Scores 9 and 5 count as two cases played with only the 9 done well; Cardiology has
		// nothing.
		Loop.until(() -> text(list.getChildAt(0), R.id.appResults).equals("2 cases played, 1 done well"));
		assertEquals("0 cases played, 0 done well", text(list.getChildAt(1), R.id.appResults));

		String cardiology = "com.norrerix.prognosis.cardiology";
		ComponentName main = new ComponentName(cardiology, cardiology + ".Dashboard");
		PackageInfo info = new PackageInfo();
		info.packageName = cardiology;
		// Installing Cardiology with a launcher activity lets its row open it; row 0 starts
		// nothing, and the uninstalled Pediatrics row opens its store page.
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(log).getNextStartedActivity());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(main, shadowOf(log).getNextStartedActivity().getComponent());
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("http://play.google.com/store/apps/details?id=com.norrerix.prognosis.pediatrics",
				shadowOf(log).getNextStartedActivity().getDataString());
		log.findViewById(R.id.termsButton).performClick();
		assertEquals(app.getString(R.string.terms_url), shadowOf(log).getNextStartedActivity().getDataString());
	}

	@Test
	public void profile() throws Exception {
		// The install's id, which an earlier start has made.
		String user = SettingsHelper.getSharedInstace().getUserID();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Spinner type = settings.findViewById(R.id.userType), specialty = settings.findViewById(R.id.userSpecialty);
		TextView email = settings.findViewById(R.id.userEmail);
		// Nothing saved yet: first entries, no email, no targeting.
		assertEquals(0, type.getSelectedItemPosition());
		assertEquals("", email.getText().toString());
		assertTrue(SettingsHelper.getSharedInstace().getLocalExtra().isEmpty());
		String mail = System.nanoTime() + "@example.com";
		// Entry 2 of each spinner is Physician and Infectious diseases, as the sync below shows.
		type.setSelection(2);
		specialty.setSelection(2);
		email.setText(mail);
		settings.findViewById(R.id.saveButton).performClick();
		// Saving closes the screen.
		assertTrue(settings.isFinishing());
		Map<String, Object> extra = SettingsHelper.getSharedInstace().getLocalExtra();
		assertEquals("physician", extra.get("role"));
		// Infectious diseases gives these keywords and code ID; the role is the type in lower
		// case.
		assertEquals("infectious diseases,antibiotics", extra.get("keywords"));
		assertEquals("ID", extra.get("specialty"));

		// The start's sync sends the profile.
		Robolectric.buildActivity(Dashboard.class).setup();
		// The Dashboard's start sends the unsynced profile, and the test waits until the stub
		// server holds it.
		Loop.until(() -> state("profiles", user) != null);
		JSONObject sent = state("profiles", user);
		assertEquals(mail, sent.getString("email"));
		assertEquals("Physician", sent.getString("user_type"));
		assertEquals("Infectious diseases", sent.getString("user_specialty"));

		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// A reopened form shows the saved selections and email.
		assertEquals(2, ((Spinner) settings.findViewById(R.id.userType)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) settings.findViewById(R.id.userSpecialty)).getSelectedItemPosition());
		assertEquals(mail, ((TextView) settings.findViewById(R.id.userEmail)).getText().toString());
		settings.findViewById(R.id.disclaimerButton).performClick();
		assertEquals(app.getString(R.string.terms_url), shadowOf(settings).getNextStartedActivity().getDataString());

		// The case log's settings panel shows and saves the same profile.
		CaseLog log = Robolectric.buildActivity(CaseLog.class).setup().get();
		log.findViewById(R.id.settingsButton).performClick();
		// The settings panel replaces the apps view within the same screen.
		assertEquals(View.VISIBLE, visibility(log, R.id.settingsView));
		assertEquals(View.GONE, visibility(log, R.id.appsView));
		type = log.findViewById(R.id.userType);
		specialty = log.findViewById(R.id.userSpecialty);
		assertEquals(2, specialty.getSelectedItemPosition());
		// Entries 3 and 4 are Nurse and Pediatrics, which give code PED.
		type.setSelection(3);
		specialty.setSelection(4);
		log.findViewById(R.id.saveButton).performClick();
		// Saving hides the panel and updates the same extras that Settings writes.
		assertEquals(View.GONE, visibility(log, R.id.settingsView));
		extra = SettingsHelper.getSharedInstace().getLocalExtra();
		assertEquals("nurse", extra.get("role"));
		assertEquals("pediatrics", extra.get("keywords"));
		assertEquals("PED", extra.get("specialty"));
	}
}
