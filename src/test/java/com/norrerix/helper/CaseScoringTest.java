/*
 * Checks calculateScore on the downloaded case7, and the result bands that getCaseResult gives
 * stored scores, missing ones included.
 */
package com.norrerix.helper;

import static org.junit.Assert.*;

import android.app.Application;

import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CaseScoringTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void scoreCountsEachCorrectValueChosenOrNot() throws Exception {
		new FirstTimeRunHelper(app).checkFirstTime();
		assertTrue(new CaseDownloader(app).downloadCase("case7.json"));
		CaseManager manager = new CaseManager(app, "case7.json");
		// case7 investigations: essential, relevant, irrelevant, harmful; management (0 when none chosen):
		// essential, relevant, relevant, irrelevant
		boolean[] none = new boolean[4];
		String scores = "";
		for (boolean[] chosen : new boolean[][] {{true, true, true, true}, {false, false, false, false},
				{true, false, true, false}, {false, true, false, true}}) {
			// With no management chosen, the four choices give 1 for all, 1 for none, 2 for
			// essential with irrelevant, and 0 for relevant with harmful.
			scores += manager.calculateScore(chosen, none) + ",";
		}
		assertEquals("1,1,2,0,", scores);
	}

	@Test
	public void resultThresholds() {
		app.getSharedPreferences("case_scores", 0).edit().putInt("a", 7).putInt("b", 6).putInt("c", 4)
				.putInt("d", 3).putInt("e", -2).commit();
		CasesListManager cases = new CasesListManager(app);
		String results = "";
		for (String f : new String[] {"a", "b", "c", "d", "e", "f"}) {
			results += cases.getCaseResult(f) + ",";
		}
		// Stored 7 stays 7, 6 and 4 give 4, 3 and -2 give 0, and a file with no score gives -10.
		assertEquals("7,4,4,0,0,-10,", results);
	}
}
