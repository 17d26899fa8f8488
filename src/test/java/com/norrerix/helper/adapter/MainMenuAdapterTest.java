/*
 * Checks MainMenuAdapter positions over the bundled cases, which run newest first with the
 * disabled Spanish case5 left out. It covers search, lookup by file name, the medicine filter and
 * a downloading row.
 */
package com.norrerix.helper.adapter;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.prognosis.R;
import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MainMenuAdapterTest {
	@Test
	public void searchAndFilterPositionsRunNewestFirstWithinEnabledLanguages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new FirstTimeRunHelper(app).checkFirstTime(); // bundled cases 1-5, case5 Spanish and off
		CasesListManager cases = new CasesListManager(app);
		MainMenuAdapter adapter = new MainMenuAdapter(cases, app);
		String found = "";
		for (String q : new String[] {"fever AND cough", "Bacterial Meningitis", "Fiebre y dolor lumbar", "Pielonefritis aguda", "Fever", ""}) {
			found += adapter.searchCase(q) + ",";
		}
		// Positions run case4 0, case3 1, case2 2, case1 3. So the fever AND cough query finds
		// case1 at 3 and Bacterial Meningitis finds case4 at 0, while the Spanish titles, the
		// single word Fever and an empty query give -1.
		assertEquals("3,0,-1,-1,-1,-1,", found);
		assertEquals(2, adapter.searchCaseByFilename("case2.json"));
		assertEquals(-1, adapter.searchCaseByFilename("case5.json"));
		adapter.setCasesFilter(R.id.medicineButton);
		assertEquals(1, adapter.getCount());
		// The filter leaves case1 as row 0, so marking it downloading changes that row's views.
		cases.setDownloading("case1.json", true);
		View row = adapter.getView(0, null, new ListView(app));
		assertEquals(app.getString(R.string.downloading), ((TextView) row.findViewById(R.id.caseDisease)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.downloadingProgress).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.downloadIcon).getVisibility());
	}
}
