package com.norrerix.helper;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import com.norrerix.test.AppTestRunner;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CaseDownloaderTest {
	@Test
	public void modifiedDownloadedCasesAreFetchedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Sets up the bundled cases before any download.
		new FirstTimeRunHelper(app).checkFirstTime();
		CaseDownloader downloader = new CaseDownloader(app);
		CasesListManager cases = new CasesListManager(app);
		FileHelper files = new FileHelper(app);
		for (String f : new String[] {"case1.json", "case2.json"}) {
			assertTrue(downloader.downloadCase(f));
			cases.setDownloaded(f);
		}
		// the server's cases changed at 1700000000: case1's copy is older than the last check, case2's is not
		files.writeFile("case1.json", new JSONObject("{name:'old',time:1600000000}"));
		files.writeFile("case2.json", new JSONObject("{name:'mine',time:1700000000}"));
		SharedPreferences settings = app.getSharedPreferences("settings", 0);
		// The last check, 1650000000, lies between case1's 1600000000 and case2's 1700000000.
		settings.edit().putLong("case_modification_checked_time", 1650000000).commit();
		// case1's image can't be written this time: the check time stays, so case1 is fetched next time.
		File image = new File(files.getFilesDirectory(), "case1_exam.png");
		// A directory in the image's place makes writing the image fail.
		assertTrue(image.delete() && image.mkdir());
		downloader.checkCaseModifications();
		assertEquals("old", new CaseManager(app, "case1.json").getName());
		// A failed fetch leaves case1's copy as it was and keeps the check time.
		assertEquals(1650000000, settings.getLong("case_modification_checked_time", 0));
		image.delete();
		downloader.checkCaseModifications();
		assertEquals("Fever and Cough", new CaseManager(app, "case1.json").getName());
		assertEquals("mine", new CaseManager(app, "case2.json").getName());
		// case3 was never downloaded, so a change on the server doesn't fetch it.
		assertFalse(files.fileExists("case3.json"));
		assertTrue(settings.getLong("case_modification_checked_time", 0) > 1700000000);
		// A case file without a name is called by the app's name.
		files.writeFile("nameless.json", new JSONObject("{disease:'Tetanus',speciality:'Medicine',time:1}"));
		assertEquals("Prognosis: Infectious Diseases", new CaseManager(app, "nameless.json").getName());
	}
}
