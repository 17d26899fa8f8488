/*
 * Tests the PlayCase screen for a downloaded case: its history, the examination image,
 * investigations that open a result dialog when ordered, and management toggles. The chosen
 * investigations and managements survive recreation. When the finish dialog is confirmed they are
 * passed to Results as one boolean per row. A second test checks that a case with five of each
 * shows and counts all five. A tablet test checks the specialty label and that try-again on
 * Results starts the same case again.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrerix.helper.CaseDownloader;
import com.norrerix.helper.FileHelper;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class PlayCaseTest {
	/**
	 * Each test reassigns this, and cell and order read it, so it must hold the current activity
	 * before they are called.
	 */
	private PlayCase p;

	/**
	 * Finds a view by id inside one row of a table; the rows follow the order of the case's
	 * entries.
	 */
	private View cell(int table, int row, int id) {
		return ((TableLayout) p.findViewById(table)).getChildAt(row).findViewById(id);
	}

	/**
	 * Orders the investigation in a row and reports the dialog title with either the word image,
	 * when the result is a picture, or the result text; the dialog is closed so the next order's
	 * dialog is the latest.
	 */
	private String order(int row) {
		cell(R.id.investigationsTable, row, R.id.performButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		String shown = d.findViewById(R.id.investigationResultImage).getVisibility() == View.VISIBLE
				? "image" : ((TextView) d.findViewById(R.id.investigationResultText)).getText().toString();
		d.findViewById(R.id.closeButton).performClick();
		return shadowOf(d).getTitle() + ": " + shown;
	}

	@Test
	public void playShowsCaseKeepsChoicesOnRecreateAndFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both the first run and the download are needed before PlayCase can load case1.json.
		new FirstTimeRunHelper(app).checkFirstTime();
		assertTrue(new CaseDownloader(app).downloadCase("case1.json"));
		ActivityController<PlayCase> c = Robolectric.buildActivity(PlayCase.class,
				new Intent(app, PlayCase.class).putExtra("filename", "case1.json")).setup();
		p = c.get();
		assertEquals("Fever and Cough", ((TextView) p.findViewById(R.id.topText)).getText().toString());
		assertTrue(((TextView) p.findViewById(R.id.historyText)).getText().toString().startsWith("A 58-year-old man"));
		p.findViewById(R.id.examineButton).performClick();
		Loop.settle(0);
		assertNotNull(((ImageView) p.findViewById(R.id.examineImage)).getDrawable());
		p.findViewById(R.id.investigateButton).performClick();
		assertEquals("Chest X-ray: image", order(0));
		assertEquals("Sputum culture: Streptococcus pneumoniae, sensitive to penicillin.", order(2));
		// Once an investigation has been ordered, its button shows the results label.
		assertEquals(p.getString(R.string.results), ((TextView) cell(R.id.investigationsTable, 2, R.id.performButton)).getText().toString());
		p.findViewById(R.id.manageButton).performClick();
		// Managements 0 and 3 are switched on; investigations 0 and 2 were ordered above.
		cell(R.id.managementsTable, 0, R.id.managementButton).performClick();
		cell(R.id.managementsTable, 3, R.id.managementButton).performClick();

		// After recreation the open tab and every choice must be restored.
		c.recreate();
		p = c.get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.manageTab).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.historyTab).getVisibility());
		String kept = "";
		// Investigations 0 and 2 show results and managements 0 and 3 stay checked, which gives
		// R+P-R-P+.
		for (int i = 0; i < 4; i++) {
			kept += ((TextView) cell(R.id.investigationsTable, i, R.id.performButton)).getText().charAt(0);
			kept += ((Checkable) cell(R.id.managementsTable, i, R.id.managementButton)).isChecked() ? "+" : "-";
		}
		assertEquals("R+P-R-P+", kept); // Results/Perform, management on/off

		// Declining the finish dialog keeps the screen open.
		p.findViewById(R.id.finishButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Loop.settle(0);
		assertFalse(p.isFinishing());
		// Confirming starts Results with the file name and two arrays, true for each ordered
		// investigation and each chosen management, and finishes with CASE_FINISHED.
		p.findViewById(R.id.finishButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Loop.settle(0);
		Intent results = shadowOf(p).getNextStartedActivity();
		assertEquals(Results.class.getName(), results.getComponent().getClassName());
		assertEquals("case1.json", results.getStringExtra("filename"));
		assertEquals("[true, false, true, false]", Arrays.toString(results.getBooleanArrayExtra("investigationChoices")));
		assertEquals("[true, false, false, true]", Arrays.toString(results.getBooleanArrayExtra("managementChoices")));
		assertEquals(PlayCase.CASE_FINISHED, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
	}

	@Test
	public void caseWithMoreThanFourChoicesShowsAndCountsThemAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new FirstTimeRunHelper(app).checkFirstTime();
		assertTrue(new CaseDownloader(app).downloadCase("case1.json"));
		FileHelper files = new FileHelper(app);
		JSONObject data = files.readJSONObject("case1.json");
		// One investigation and one management are added and saved under a new name, which makes
		// five rows of each.
		data.getJSONArray("investigations").put(new JSONObject("{name:'Blood culture',correct:'relevant',text:'No growth.'}"));
		data.getJSONArray("management").put(new JSONObject("{name:'Oxygen',correct:'relevant'}"));
		files.writeFile("long.json", data);
		p = Robolectric.buildActivity(PlayCase.class, new Intent(app, PlayCase.class).putExtra("filename", "long.json")).setup().get();
		// Only the fifth rows, at index 4, are chosen, so each array ends in its only true.
		assertEquals("Blood culture: No growth.", order(4));
		cell(R.id.managementsTable, 4, R.id.managementButton).performClick();
		p.findViewById(R.id.finishButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Loop.settle(0);
		Intent results = shadowOf(p).getNextStartedActivity();
		assertEquals("[false, false, false, false, true]", Arrays.toString(results.getBooleanArrayExtra("investigationChoices")));
		assertEquals("[false, false, false, false, true]", Arrays.toString(results.getBooleanArrayExtra("managementChoices")));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsSpecialtyAndTriesAgainFromResults() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new FirstTimeRunHelper(app).checkFirstTime();
		assertTrue(new CaseDownloader(app).downloadCase("case2.json"));
		p = Robolectric.buildActivity(PlayCase.class, new Intent(app, PlayCase.class).putExtra("filename", "case2.json")).setup().get();
		assertEquals("Surgery", ((TextView) p.findViewById(R.id.specialtyText)).getText().toString());
		// Results is built directly with no choices made, since only its specialty label and
		// try-again button are checked.
		boolean[] none = new boolean[4];
		Results r = Robolectric.buildActivity(Results.class, new Intent(app, Results.class).putExtra("filename", "case2.json")
				.putExtra("investigationChoices", none).putExtra("managementChoices", none)).setup().get();
		assertEquals("Surgery", ((TextView) r.findViewById(R.id.specialtyText)).getText().toString());
		// Try again starts an activity for the same file name and finishes Results.
		r.findViewById(R.id.tryAgainButton).performClick();
		assertEquals("case2.json", shadowOf(r).getNextStartedActivity().getStringExtra("filename"));
		assertTrue(r.isFinishing());
	}
}
