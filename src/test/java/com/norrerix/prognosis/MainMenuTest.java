/*
 * Tests the MainMenu case list after a first run copies the bundled cases, with the stub server
 * supplying two more. The fields c, m and l hold the controller, activity and list that open()
 * sets, and each test calls open() before touching them. The tests cover the specialty tabs and
 * the row states: not downloaded, language label and result icon by score. They also cover
 * exact-name search that scrolls the list, the tablet layout opened on a file name, tapping to
 * download (including a failing download), and the prompts that depend on how many cases were
 * played.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.FileHelper;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class MainMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainMenu> c;
	private MainMenu m;
	private ListView l;

	/** First run as Dashboard does it (bundled cases 1-5), then the list; waits for the new-case check. */
	private void open(Intent intent) throws Exception {
		new FirstTimeRunHelper(app).checkFirstTime();
		c = Robolectric.buildActivity(MainMenu.class, intent).setup();
		m = c.get();
		l = m.findViewById(R.id.casesList);
		Loop.until(() -> m.findViewById(R.id.checkingProgress).getVisibility() == View.GONE);
	}

	/**
	 * Builds a row view for a position straight from the adapter, whatever is on screen.
	 */
	private View row(int position) {
		return l.getAdapter().getView(position, null, l);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource the result icon was made from, so rows can be compared with the
	 * done_* icons.
	 */
	private static int icon(View v) {
		return shadowOf(((ImageView) v.findViewById(R.id.caseResult)).getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = "h1000dp") // all rows on screen: Robolectric's smooth scroll never ends otherwise
	public void tabsFilterRowsShowStateAndSearchScrolls() throws Exception {
		// The seeded scores choose the result icons asserted below, and turning Spanish on lets
		// the ES case into the list.
		app.getSharedPreferences("case_scores", 0).edit().putInt("case2.json", 8).putInt("case3.json", 5).putInt("case4.json", -1).commit();
		new SettingsHelper(app).setLanguageStatus("es", true);
		open(new Intent());
		assertNotNull(m.findViewById(R.id.tabButtons)); // phone layout
		String counts = "";
		// Each tab's count is added as one digit in this order, so 31127 means medicine 3, surgery
		// 1, gynaecology 1, pediatrics 2 and all cases 7.
		for (int tab : new int[] {R.id.medicineButton, R.id.surgeryButton, R.id.gynButton, R.id.pediatricsButton, R.id.allCasesButton}) {
			m.findViewById(tab).performClick();
			counts += l.getCount();
		}
		assertEquals("31127", counts); // cases 6 and 7 came from the server
		// On the all-cases tab, row 0 is a server case not yet downloaded: it shows the download
		// text and icon and a greyed image; of the rows checked, only the Spanish one at row 2 has
		// a language label.
		View r = row(0);
		assertEquals("Barking Cough at Night", text(r, R.id.caseName));
		assertEquals(m.getString(R.string.tap_to_download), text(r, R.id.caseDisease));
		assertEquals(View.VISIBLE, r.findViewById(R.id.downloadIcon).getVisibility());
		assertNotNull(((ImageView) r.findViewById(R.id.caseImage)).getColorFilter());
		assertEquals(View.GONE, r.findViewById(R.id.langLabel).getVisibility());
		assertEquals("ES", text(row(2), R.id.langLabel));
		assertEquals("Bacterial meningitis", text(row(3), R.id.caseDisease));
		assertEquals(R.drawable.done_poorly_icon, icon(row(3)));
		assertEquals(R.drawable.done_ok_icon, icon(row(4)));
		assertEquals("Acute appendicitis", text(row(5), R.id.caseDisease));
		assertEquals(R.drawable.done_well_icon, icon(row(5)));

		m.findViewById(R.id.surgeryButton).performClick();
		// The search arrives as a new intent while the surgery tab is active; a query that names
		// no case exactly leaves that one-row tab as it is.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Fever"));
		Loop.settle(0);
		assertEquals(1, l.getCount()); // no exact match: nothing changes
		String found = "";
		// An exact name in any letter case scrolls to that case in the all-cases list; positions
		// 5, 0 and 2 make 502, and the list ends with all seven rows.
		for (String q : new String[] {"ACUTE appendicitis", "barking cough at night", "Fiebre y dolor lumbar"}) {
			c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
			Loop.settle(0);
			found += shadowOf(l).getSmoothScrolledPosition();
		}
		assertEquals("502", found);
		assertEquals(7, l.getCount());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletOpensByFilenameAndFilters() throws Exception {
		// The view intent's data is just the case file name, and the list opens scrolled to that
		// case.
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("case3.json")));
		assertNull(m.findViewById(R.id.tabButtons)); // tablet layout
		assertEquals(1, shadowOf(l).getSmoothScrolledPosition()); // bundled 4, 3, 2, 1
		// The pediatrics filter works without the tab bar as well and gives two cases.
		m.findViewById(R.id.pediatricsButton).performClick();
		assertEquals("Barking Cough at Night", text(row(0), R.id.caseName));
		assertEquals("Irritable Infant with Fever", text(row(1), R.id.caseName));
		assertEquals(2, l.getCount());
	}

	@Test
	public void tapDownloadsCaseAndAnUnknownCaseShowsError() throws Exception {
		new FirstTimeRunHelper(app).checkFirstTime();
		CasesListManager cases = new CasesListManager(app);
		// A case no server serves is added to cases.json, so tapping its row must fail.
		cases.addCase(new JSONObject("{id:5,filename:'gone.json',name:'Gone',disease:'x',speciality:'Surgery',date:'2014-08-01',image:'case2.png'}"));
		new FileHelper(app).writeFile("cases.json", cases.getCasesList());
		open(new Intent());
		FileHelper files = new FileHelper(app);
		// The server cases' thumbnails are already fetched during the new-case check, before any
		// tap.
		assertTrue(files.fileExists("case6.png") && files.fileExists("case7.png"));
		for (int i : new int[] {0, 6}) { // case7, case1
			// A tap on an undownloaded row downloads it; the row then shows the play-to-reveal
			// text and loses its download icon and grey filter.
			l.performItemClick(null, i, 0);
			Loop.until(() -> text(row(i), R.id.caseDisease).equals(m.getString(R.string.play_to_reveal)));
			assertEquals(View.GONE, row(i).findViewById(R.id.downloadIcon).getVisibility());
			assertNull(((ImageView) row(i).findViewById(R.id.caseImage)).getColorFilter());
		}
		assertTrue(files.fileExists("case7_neck.png") && files.fileExists("case1_xray.png") && files.fileExists("case1_exam.png"));
		// Once downloaded, a tap starts PlayCase with the file name instead of downloading again.
		l.performItemClick(null, 0, 0);
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(PlayCase.class.getName(), play.getComponent().getClassName());
		assertEquals("case7.json", play.getStringExtra("filename"));

		l.performItemClick(null, 2, 0); // gone.json
		Loop.until(() -> ShadowDialog.getLatestDialog() != null);
		// A failed download shows the error dialog and puts the row back to tap-to-download.
		assertEquals(m.getString(R.string.download_erorr), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		Loop.until(() -> text(row(2), R.id.caseDisease).equals(m.getString(R.string.tap_to_download)));
	}

	/** Sets the played count, resumes the list and gives the first letters of the prompts shown. */
	private String prompts(int played) {
		// The keys are placeholders; each entry counts as one played case, so clearing first makes
		// the count exactly played.
		android.content.SharedPreferences.Editor ed = app.getSharedPreferences("case_scores", 0).edit().clear();
		for (int i = 0; i < played; i++) {
			ed.putInt("c" + i, 5);
		}
		ed.commit();
		// Resetting the shown dialogs before pause and resume keeps only the prompts from this
		// resume.
		ShadowDialog.reset();
		c.pause().resume();
		String shown = "";
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown += shadowOf((AlertDialog) d).getMessage().charAt(0);
		}
		return shown;
	}

	/**
	 * Clicks a button of the latest prompt and returns the activity it started, or null.
	 */
	private Intent answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Loop.settle(0);
		return shadowOf(m).getNextStartedActivity();
	}

	@Test
	public void promptsAtPlayedCountsRememberAnswers() throws Exception {
		open(new Intent());
		// T: settings, I: rate, E: invite
		assertEquals("T", prompts(3));
		assertEquals(Settings.class.getName(), answer(AlertDialog.BUTTON_POSITIVE).getComponent().getClassName());
		assertEquals("I", prompts(5));
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", prompts(5));
		assertEquals("T", prompts(6));
		Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.saveButton).performClick();
		assertEquals("", prompts(9));
		assertEquals("E", prompts(7));
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", prompts(7));
		assertEquals("I", prompts(10));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("E", prompts(14));
		Intent invite = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
		assertEquals("", prompts(15));
		assertEquals("", prompts(21));
	}
}
