/*
 * Drives the Results screen through three plays of case1.json and checks the banner text, the
 * per-choice rows, the pearl, the share and play-again controls, the best score stored in
 * case_scores and the results_synced flag. The open helper starts Results with the boolean choice
 * arrays PlayCase passes, and the text, shown and rows helpers read what it drew. The case must be
 * downloaded before the first open. The three opens must run in this order, because the later ones
 * check the best score that the earlier ones stored.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norrerix.helper.CaseDownloader;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ResultsTest {
	/**
	 * Robolectric's application for this test; the synced preferences below live in it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences synced = app.getSharedPreferences("results", 0);
	private Results r;

	/** Opens Results as PlayCase does, with the results marked synced beforehand. */
	private void open(boolean[] investigations, boolean[] management) {
		// Setting the flag true first lets each play show whether Results cleared it: a new best
		// score leaves it false, and a lower score leaves it true.
		synced.edit().putBoolean("results_synced", true).commit();
		// Only create, start and resume run through setup(), so the asserts that follow see the
		// screen just as it was first laid out.
		r = Robolectric.buildActivity(Results.class, new Intent(app, Results.class).putExtra("filename", "case1.json")
				.putExtra("investigationChoices", investigations).putExtra("managementChoices", management)).setup().get();
	}

	private String text(int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return r.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Each row as its choice letter and + for right, - for wrong. */
	private String rows(int table) {
		// Each child of the table is one row, and each row holds its own choice and result views.
		TableLayout t = r.findViewById(table);
		String rows = "";
		for (int i = 0; i < t.getChildCount(); i++) {
			View row = t.getChildAt(i);
			// The first character of the choice text is the letter: Y for a choice that was made
			// and N for one that was not.
			rows += ((TextView) row.findViewById(R.id.choice)).getText().charAt(0);
			// A row counts as right only when its image was inflated from R.drawable.right; any
			// other drawable gives "-".
			rows += shadowOf(((ImageView) row.findViewById(R.id.result)).getDrawable()).getCreatedFromResId() == R.drawable.right ? "+" : "-";
		}
		return rows;
	}

	@Test
	public void scoreBannerRowsPearlShareAndBestScoreKept() throws Exception {
		// The first-run setup runs before the download so the helpers find their defaults in
		// place.
		new FirstTimeRunHelper(app).checkFirstTime();
		// The download must succeed, or Results cannot read case1.json and closes with an error
		// instead.
		assertTrue(new CaseDownloader(app).downloadCase("case1.json"));
		SharedPreferences scores = app.getSharedPreferences("case_scores", 0);
		// investigations: essential, relevant, relevant, irrelevant; management: essential, relevant, harmful, irrelevant
		open(new boolean[] {true, true, false, false}, new boolean[] {true, false, false, true}); // 3 + 2
		// Three right investigations plus two right management choices give 5, which draws the
		// done_ok banner.
		assertEquals(r.getString(R.string.done_ok), text(R.id.resultText));
		assertEquals("Y+Y+N-N+", rows(R.id.investigationDetails));
		assertEquals("Y+N-N+Y-", rows(R.id.managementDetails));
		// At 5 neither the pearl nor the share button is shown.
		assertFalse(shown(R.id.pearlText) || shown(R.id.share));
		// The first play stores its own score as the best.
		assertEquals(5, scores.getInt("case1.json", 0));
		assertFalse(synced.getBoolean("results_synced", true));
		r.findViewById(R.id.playAgain).performClick();
		Intent again = shadowOf(r).getNextStartedActivity();
		assertEquals(PlayCase.class.getName(), again.getComponent().getClassName());
		assertEquals("case1.json", again.getStringExtra("filename"));
		// Play again starts PlayCase for the same file and also finishes this screen.
		assertTrue(r.isFinishing());

		// Every choice here matches its row's ideal, so the score is 8 and the banner is
		// done_well.
		open(new boolean[] {true, true, true, false}, new boolean[] {true, true, false, false}); // 4 + 4
		assertEquals(r.getString(R.string.done_well), text(R.id.resultText));
		assertTrue(text(R.id.pearlText).startsWith("A CURB-65 score of 0-1") && shown(R.id.share));
		// At this score play again is hidden, and the pearl and share button take its place.
		assertFalse(shown(R.id.playAgain));
		assertTrue(shadowOf((android.webkit.WebView) r.findViewById(R.id.discussionWebView)).getLastLoadDataWithBaseURL().data
				.startsWith("<h3>Community-acquired pneumonia</h3>"));
		r.findViewById(R.id.share).performClick();
		Intent share = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text ends with the case title, its spaces encoded as %20, under the stub
		// server's host.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - http://" + AppTestRunner.SERVER + "/case/Fever%20and%20Cough"));
		assertEquals(8, scores.getInt("case1.json", 0));
		assertFalse(synced.getBoolean("results_synced", true));
		r.findViewById(R.id.mainMenuButton).performClick();
		assertTrue(r.isFinishing());

		// Nothing chosen scores less than the stored 8.
		open(new boolean[4], new boolean[4]); // 0 + 1
		assertEquals(r.getString(R.string.done_poorly), text(R.id.resultText));
		assertEquals(8, scores.getInt("case1.json", 0)); // the best score stays
		// The flag set true by open stays true because this play did not store a new best.
		assertTrue(synced.getBoolean("results_synced", false));
	}
}
