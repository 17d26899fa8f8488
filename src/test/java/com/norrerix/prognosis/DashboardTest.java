/*
 * Tests the Dashboard home screen under Robolectric against a stub server, whose stored records
 * the tests read back through StubServer.state and call. Each test writes a fresh user id through
 * start() before building a Dashboard, so one test's server records and preferences never match
 * another's. The tests cover first-run migration of old files and preferences, the recopy on
 * upgrade, the buttons that open screens or share an invite, and the language panel with its
 * effect on the case list. They also cover the message list with its unread badge and actions, the
 * list of sibling apps, and the sync of location, profile, scores and push token at start.
 */
package com.norrerix.prognosis;

import static com.norrerix.test.StubServer.call;
import static com.norrerix.test.StubServer.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.helper.Utils;
import com.norrerix.helper.ui.BadgeButton;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class DashboardTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Unique per test instance; it is the settings user id and the key of the records the stub
	 * server keeps.
	 */
	private final String user = "u" + System.nanoTime();

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	/**
	 * The user id is written before the activity is built so Dashboard picks it up; calling this
	 * again builds a second Dashboard over the same files and preferences, which the tests use as
	 * a later launch.
	 */
	private Dashboard start() {
		prefs("settings").edit().putString("user_id", user).commit();
		return Robolectric.buildActivity(Dashboard.class).setup().get();
	}

	/**
	 * Pops the next started activity, or null when nothing was started, which the message test
	 * relies on for a row with no action.
	 */
	private Intent next(Dashboard d) {
		return shadowOf(d).getNextStartedActivity();
	}

	/**
	 * Mail and invite actions are wrapped in a chooser; this checks the wrapper and returns the
	 * intent inside it.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Parses the copied cases.json; the placeholder text written by the migration test would make
	 * this throw.
	 */
	private int cases(File files) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(new File(files, "cases.json").toPath()))).length();
	}

	@Test
	@Config(qualifiers = "es")
	public void firstRunMigratesOldDataAndUpgradeRecopiesCases() throws Exception {
		File files = app.getFilesDir();
		// Leftovers of an old install: an unparsable cases file and a stray image, which must be
		// replaced and removed on first run.
		new FileWriter(new File(files, "cases.json")).append("old").close();
		new FileWriter(new File(files, "stale.png")).close();
		// Old results stored outcome codes per case; the expected migration writes DONE_WELL as 7
		// and DONE_POORLY as 3 in case_scores.
		prefs("results").edit().putInt("case1.json", FirstTimeRunHelper.DONE_WELL)
				.putInt("case2.json", FirstTimeRunHelper.DONE_POORLY).putInt("case3.json", 12345).commit(); // not an old result: skipped
		// The old survey's specialty Surgery is expected to become the targeting code SUR, and its
		// email must reach the server profile.
		prefs("user").edit().putBoolean("survey_done", true)
				.putString("survey", "{email:'" + user + "@old.org',specialty:'Surgery'}").commit();
		start();
		String[] copied = files.list();
		Arrays.sort(copied);
		// The sorted listing holds the five bundled case images and cases.json, and no stale.png.
		assertEquals("[case1.png, case2.png, case3.png, case4.png, case5.png, cases.json]", Arrays.toString(copied));
		assertEquals(5, cases(files));
		assertEquals(Map.of("case1.json", 7, "case2.json", 3), prefs("case_scores").getAll());
		// The es qualifier on this test makes Spanish enabled beside English on first run.
		assertEquals(Map.of("en", true, "es", true), prefs("languages").getAll());
		assertEquals("SUR", prefs("settings").getString("targeting_specialty", null));
		Loop.until(() -> state("profiles", user) != null);
		assertEquals(user + "@old.org", state("profiles", user).getString("email"));

		// upgrade from 4.1: the cases file is recopied and the profile sent again
		new FileWriter(new File(files, "cases.json")).append("[]").close();
		// The empty array written above would count as zero cases, so the five checked below can
		// only come from the recopy; synced and rated are set so the test sees rated cleared and
		// the new email sent even with synced true.
		prefs("settings").edit().putString("last_version", "4.1").putString("email", user + "@new.org")
				.putBoolean("synced", true).putBoolean("rated", true).commit();
		start();
		assertEquals(5, cases(files));
		assertEquals(Utils.getVersionName(), prefs("settings").getString("last_version", null));
		assertFalse(prefs("settings").contains("rated"));
		Loop.until(() -> state("profiles", user).optString("email").equals(user + "@new.org"));
	}

	@Test
	public void homeButtonsOpenCasesCaseLogAndInvite() {
		Dashboard d = start();
		// Each click is checked against the next started intent in turn, so clicks and checks must
		// stay paired in this order.
		d.findViewById(R.id.casesButton).performClick();
		assertEquals(MainMenu.class.getName(), next(d).getComponent().getClassName());
		d.findViewById(R.id.profileButton).performClick();
		assertEquals(CaseLog.class.getName(), next(d).getComponent().getClassName());
		d.findViewById(R.id.inviteButton).performClick();
		Intent mail = chosen(next(d));
		assertEquals("Try Prognosis: Infectious Diseases", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("I've been learning with Prognosis: Infectious Diseases, which has 5 clinical"));
		// The site and Android links come from string resources, so only the fixed wording around
		// them is written out here.
		assertTrue(text, text.contains("more at " + d.getString(R.string.app_site) + "\n\niPhone and iPad: http"));
		assertTrue(text, text.endsWith("/ios\nAndroid: " + d.getString(R.string.android_url)));
	}

	@Test
	public void languagesAreSavedAndFilterTheCaseList() throws Exception {
		Dashboard d = start();
		View panel = d.findViewById(R.id.languagesView);
		LinearLayout buttons = d.findViewById(R.id.languagesList);
		d.findViewById(R.id.languagesButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		buttons.getChildAt(0).performClick(); // English off: none selected
		// Saving with no language selected shows an error, leaves the stored map unchanged and
		// keeps the panel open.
		d.findViewById(R.id.saveButton).performClick();
		assertEquals(d.getString(R.string.no_languages_selected_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(Map.of("en", true), prefs("languages").getAll());
		assertEquals(View.VISIBLE, panel.getVisibility());

		// Turning on the second button makes the save valid: the panel closes and both languages
		// are stored, English as false.
		buttons.getChildAt(1).performClick();
		d.findViewById(R.id.saveButton).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(Map.of("en", false, "es", true), prefs("languages").getAll());
		d.findViewById(R.id.casesButton).performClick();
		// Creating MainMenu without resuming it is enough for its list to hold only the Spanish
		// case.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next(d)).create().get();
		ListView list = menu.findViewById(R.id.casesList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("es", ((JSONObject) list.getAdapter().getItem(0)).getString("lang"));
	}

	@Test
	public void messagesShowBadgeMarkReadAndRunActions() throws Exception {
		// Message 102 is marked unread in advance; with the three messages served, the badge is
		// expected to read 2.
		prefs("messages").edit().putBoolean("message_read_102", false).commit();
		Dashboard d = start();
		LinearLayout list = d.findViewById(R.id.messagesList);
		Loop.until(() -> list.getChildCount() == 3);
		BadgeButton button = d.findViewById(R.id.messagesButton);
		TextView badge = (TextView) button.getChildAt(1);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Opening the panel hides the badge and marks the shown messages read, checked here for
		// 103.
		button.performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.messagesView).getVisibility());
		assertEquals(View.GONE, badge.getVisibility());
		assertTrue(prefs("messages").getBoolean("message_read_103", false));

		// The three rows carry a mail action, a link to the stub server's terms page and a survey
		// dialog; picking item 1 posts that answer for survey 103, which the server state then
		// lists.
		list.getChildAt(0).performClick();
		Intent mail = chosen(next(d));
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		list.getChildAt(1).performClick();
		Intent link = next(d);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://" + AppTestRunner.SERVER + "/terms", link.getDataString());
		list.getChildAt(2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Loop.until(() -> call("/api/_state?kind=surveys", null)
				.contains("{\"survey_id\": \"103\", \"user_id\": \"" + user + "\", \"value\": \"Every week\""));

		// a message without an action, read from the cached reply on the next start, does nothing
		File cache = new File(app.getCacheDir(), "api_" + Utils.sha1(d.getString(R.string.messages_url) + "?user_id=" + user));
		JSONArray cached = new JSONArray(new String(Files.readAllBytes(cache.toPath())));
		// Adding a message with no action gives four rows on the next start; the earlier messages
		// stay marked read, so the badge reads 1.
		new FileWriter(cache).append(cached.put(new JSONObject("{id:'9',message:'Broken'}")).toString()).close();
		Dashboard again = start();
		LinearLayout rows = again.findViewById(R.id.messagesList);
		Loop.until(() -> rows.getChildCount() == 4);
		assertEquals("1", ((TextView) ((BadgeButton) again.findViewById(R.id.messagesButton)).getChildAt(1)).getText().toString());
		rows.getChildAt(3).performClick();
		assertNull(next(again));
	}

	@Test
	public void otherAppsListUninstalledFirstGreyedAndOpenAppOrStore() {
		// Two sibling packages are installed, but only cardiology gets a launcher activity, so
		// only it can be opened directly.
		String pkg = "com.norrerix.prognosis.";
		for (String name : new String[] {"cardiology", "pediatrics"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg + name;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		ComponentName main = new ComponentName(pkg + "cardiology", pkg + "cardiology.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		Dashboard d = start();
		LinearLayout list = d.findViewById(R.id.otherAppsList);
		// The expected order puts the app that is not installed first, and only its icon has a
		// colour filter.
		Loop.until(() -> list.getChildCount() == 3);
		String[] expected = {"neurology", "cardiology", "pediatrics"};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(i == 0, ((ImageView) row.findViewById(R.id.appImage)).getColorFilter() != null);
			assertTrue(((TextView) row.findViewById(R.id.appName)).getText().toString().toLowerCase().endsWith(expected[i]));
			row.performClick(); // pediatrics is installed without a launch intent: store page
			Intent started = next(d);
			// Only the cardiology row at index 1 starts its own component; the other two open the
			// store page for their package.
			assertEquals(i == 1 ? main : null, started.getComponent());
			if (i != 1) {
				assertEquals("http://play.google.com/store/apps/details?id=" + pkg + expected[i], started.getDataString());
			}
		}
	}

	@Test
	public void startSyncsCountryProfileResultsAndPush() {
		// The stub server first saves a user under this token, so the auth_info stored next lets
		// scores be posted under the service-prefixed user key.
		String token = "t" + user;
		String auth = "{\"service\":\"facebook\",\"access_token\":\"" + token + "\"";
		call("/api/users/save", auth + ",\"id\":\"" + user + "\"}");
		prefs("results").edit().putString("auth_info", auth + "}").commit();
		prefs("case_scores").edit().putInt("case1.json", 7).putInt("case2.json", 4).commit();
		prefs("settings").edit().putString("email", user + "@x.org").putString("user_specialty", "Surgery")
				.putBoolean("settings_saved", true).putBoolean("synced", false).commit();
		start();
		// Start runs several syncs; the test waits until the results, push-token and country flags
		// are all set.
		Loop.until(() -> prefs("results").getBoolean("results_synced", false) && prefs("settings").getBoolean("gcm_synced", false)
				&& prefs("geo").getBoolean("country_detected", false));
		assertEquals("GB London", prefs("geo").getString("country_code", null) + " " + prefs("geo").getString("city", null));
		JSONObject profile = state("profiles", user);
		// Email and specialty come from settings; user_type was never set in this test, and the
		// server holds INVALID_VALUE for it.
		assertEquals(user + "@x.org Surgery INVALID_VALUE",
				profile.optString("email") + " " + profile.optString("user_specialty") + " " + profile.optString("user_type"));
		assertEquals(prefs("settings").getString("gcm_token", null), state("push", user).optString("gcm_id"));
		JSONObject scores = state("results", "facebook:" + user).optJSONObject("scores").optJSONObject("prognosis_infectious");
		// Both stored scores arrive under the app's key, and a length of 2 shows nothing else was
		// sent.
		assertEquals("7 4 2", scores.optInt("case1.json") + " " + scores.optInt("case2.json") + " " + scores.length());
	}
}
