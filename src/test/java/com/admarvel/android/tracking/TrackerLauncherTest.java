/*
 * Checks a TrackerLauncher built on a resumed activity. While external storage is mounted it
 * deletes aged files from its directory there, and start writes a new file holding the package
 * name; while storage is removed it touches nothing. The test ends by reading back the Android id
 * put into secure settings.
 */
package com.admarvel.android.tracking;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.provider.Settings;

import com.admarvel.android.device.DeviceIdHelper;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class TrackerLauncherTest {
	@Test
	public void trackerWritesItsFileAndCleanupDropsOnlyOldOnes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), StringCodec.encode("adm_tracker_dir"));
		dir.mkdirs();
		File old = new File(dir, "1"), recent = new File(dir, "2");
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		Files.write(old.toPath(), new byte[1]);
		Files.write(recent.toPath(), new byte[1]);
		// Eleven days against nine puts the launcher's age cutoff between them, so one file must
		// go and the other must stay.
		old.setLastModified(now - 11 * day);
		recent.setLastModified(now - 9 * day);
		// no storage mounted: nothing is touched
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new TrackerLauncher(activity);
		Loop.settle(500);
		assertTrue(old.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TrackerLauncher launcher = new TrackerLauncher(activity);
		// The cleanup can end after the constructor returns, so the test polls rather than
		// asserting at once.
		Loop.until(() -> !old.exists());
		assertTrue(recent.exists());
		launcher.start();
		File[] made = new File[1];
		Loop.until(() -> {
			// Old is gone and recent is excluded, so any other non-empty file is the one start
			// wrote.
			for (File f : dir.listFiles()) if (!f.equals(recent) && f.length() > 0) made[0] = f;
			return made[0] != null;
		});
		assertEquals(activity.getPackageName(), new String(Files.readAllBytes(made[0].toPath())));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", DeviceIdHelper.getAndroidId(activity));
	}
}
