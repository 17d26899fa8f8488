/*
 * Exercises AGCacheManager's ad bundle cache and its queue of tracker requests against the stub
 * server. Zip bundles are built in memory from a JSON template that links a spot through a booking
 * and placement 11 to one HTML5 ad unit. The tests check what gets cached, selected and flushed,
 * and that nothing is written outside the cache folders. The queue tests check that requests wait
 * for an OK status probe, and that failures are retried from the requests_queue table up to three
 * times. Edition and tracker names carry nanoTime so counts on the shared stub server never mix
 * between tests.
 */
package com.ralvatra.sdk;

import static com.norrerix.test.StubServer.adCount;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AGCacheManagerTest {
	/**
	 * S is the ad server base; D is its delivery path, which the trackers hang off.
	 */
	static final String S = "https://" + AppTestRunner.SERVER + "/ads/", D = S + "d/";
	Application app;

	/**
	 * The probe URL must be stored in the SDK's preferences before initialize, since queued
	 * requests go out only after it answers OK.
	 */
	AGCacheManager init(String probe) {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("RALVATRA_SDK_PREF", 0).edit().putString("enhancedReachabilityUrl", probe).commit();
		return AGCacheManager.getInstance().initialize(app);
	}

	/** A bundle zip: folder b with bundle.json, a/index.html and img.png, then extra name, content pairs. */
	static InputStream bundle(String ed, String unit, String files, String... extra) throws IOException {
		return zip(ed, json(ed, unit, files), extra);
	}

	/**
	 * The spot named top, at position 3 and format 5 under section levels n and h, leads through
	 * the edition's booking to placement 11 and on to the given unit. The impression tracker keeps
	 * the __PLACEMENT_ID__ placeholder so selection can fill it in.
	 */
	static String json(String ed, String unit, String files) {
		return "{section_level_1:'" + ed + "',download_tracker:'download/" + ed + "',env:{delivery:{https:{hostname:'"
				+ AppTestRunner.SERVER + "',path:'/ads/d'}}},spots:{s1:{id:'s1',name:'top',section_level_1:'" + ed
				+ "',section_level_2:'n',section_level_3:'h',position_id:3,format_id:5}},bookings:{'" + ed
				+ "':{n:{h:{positions:{'3':{formats:{'5':{placement_ids:[11]}}}}}}}},placements:{'11':{id:11,ad_unit_ids:['" + unit
				+ "']}},ad_units:{'" + unit + "':{id:'" + unit + "',template:'THtml5',impressions_tracker:'imp/" + unit
				+ "?p=__PLACEMENT_ID__',ad_unit_files:" + files + "}}}";
	}

	/**
	 * Entries are name and content pairs; a null content makes a directory entry. The standard
	 * entries come first, then the extras.
	 */
	static InputStream zip(String ed, String json, String... extra) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			String[] e = {"b/", null, "b/a/", null, "b/a/index.html", "<p>" + ed, "b/img.png", "PNG", "b/bundle.json", json};
			for (String[] list : new String[][] {e, extra}) {
				for (int i = 0; i < list.length; i += 2) {
					z.putNextEntry(new ZipEntry(list[i]));
					if (list[i + 1] != null) z.write(list[i + 1].getBytes("UTF-8"));
				}
			}
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	public void bundleIsCachedServedFromFilesAndFlushed() throws Exception {
		AGCacheManager m = init(S + "status");
		String ed = "ed" + System.nanoTime();
		// a bundle made for another edition is refused
		assertFalse(m.processAdsBundle(bundle("other", "71", "{}"), ed));
		// A file listed under the unit that is absent from the zip, such as gone, does not make
		// the bundle fail.
		assertTrue(m.processAdsBundle(bundle(ed, "71", "{html_file:'a/index.html',image:'img.png',gone:'no.png'}"), ed));
		JSONObject ad = m.selectAdJson("top", ed);
		assertEquals("TabletApp::THtml5", ad.getString("template"));
		// Selection prefixes the template with TabletApp:: and replaces __PLACEMENT_ID__ with 11.
		assertEquals("imp/71?p=11", ad.getString("impression_tracker"));
		// The unit's files are unpacked into a folder named by env.assets.file.hostname.
		File dir = new File(ad.getJSONObject("env").getJSONObject("assets").getJSONObject("file").getString("hostname"));
		assertEquals("<p>" + ed, new String(Files.readAllBytes(new File(dir, "a/index.html").toPath())));
		assertEquals("PNG", new String(Files.readAllBytes(new File(dir, "img.png").toPath())));
		assertNull(m.selectAdJson("top", "other"));
		m.flushAllAds();
		assertNull(m.selectAdJson("top", ed));
		// flushAllAds deletes the unpacked folder as well as the entries.
		assertFalse(dir.exists());
	}

	@Test
	public void bundleWritesNothingOutsideItsFolders() throws Exception {
		AGCacheManager m = init(S + "status");
		// secret sits in the external files folder, outside the web root, as a target for the
		// climbing paths below.
		File ext = app.getExternalFilesDir(null), web = new File(m.agWebRootDirPath), secret = new File(ext, "secret");
		Files.write(secret.toPath(), new byte[1]);
		String abs = new File(ext, "abs/abs.txt").getAbsolutePath();
		// The bundle is still accepted; only the entries that would leave its folders are skipped.
		assertTrue(m.processAdsBundle(bundle("z1", "73", "{html_file:'a/index.html',up:'../../secret'}",
				"../evil1", "x", "b/../../evil2", "x", abs, "x"), "z1"));
		assertTrue(m.processAdsBundle(bundle("z2", "../74", "{html_file:'a/index.html'}"), "z2"));
		// Unit 73's own files are unpacked under Ads/73.
		assertTrue(new File(web, "Ads/73/a/index.html").exists());
		assertTrue(secret.exists());
		assertFalse(new File(web, "secret").exists());
		assertFalse(new File(ext, "evil1").exists());
		assertFalse(new File(ext, "evil2").exists());
		assertFalse(new File(abs).exists());
		// A unit id of ../74 must not make a folder next to Ads.
		assertFalse(new File(web, "74").exists());
	}

	@Test
	public void bundleMissingPartsIsStoredAndAnUnreadableOneRefused() throws Exception {
		AGCacheManager m = init(S + "status");
		String ed = "m" + System.nanoTime(), ed2 = ed + "n";
		// A truncated bundle.json is refused.
		assertFalse(m.processAdsBundle(zip(ed, "{section_level_1:"), ed));
		// Without bookings and placement ids the bundle is still stored, but no spot leads to an
		// ad.
		assertTrue(m.processAdsBundle(zip(ed, json(ed, "77", "{}").replace("bookings:", "nobookings:").replace("ad_unit_ids:", "noids:")), ed));
		assertNull(m.selectAdJson("top", ed));
		// Missing env and download tracker still leave the ad selectable.
		assertTrue(m.processAdsBundle(zip(ed2, json(ed2, "77", "{}").replace("env:", "noenv:").replace("download_tracker:", "notracker:")), ed2));
		assertEquals("TabletApp::THtml5", m.selectAdJson("top", ed2).getString("template"));
	}

	@Test
	public void editionFlushKeepsFilesAnotherEditionUses() throws Exception {
		AGCacheManager m = init(S + "status");
		String a = "e" + System.nanoTime(), b = a + "b";
		assertTrue(m.processAdsBundle(bundle(a, "75", "{html_file:'a/index.html'}"), a));
		assertTrue(m.processAdsBundle(bundle(b, "75", "{html_file:'a/index.html'}"), b));
		// Both editions use unit 75, so they share this one file.
		File file = new File(m.agWebRootDirPath, "Ads/75/a/index.html");
		m.flushAdsForEditionName(a);
		assertNull(m.selectAdJson("top", a));
		assertNotNull(m.selectAdJson("top", b));
		// Flushing edition a keeps the file because edition b still uses it; flushing b then
		// removes it.
		assertTrue(file.exists());
		m.flushAdsForEditionName(b);
		assertNull(m.selectAdJson("top", b));
		assertFalse(file.exists());
	}

	@Test
	public void queuedTrackersAreSentAfterTheStatusProbe() throws Exception {
		AGCacheManager m = init(S + "status");
		// Status probes are counted before any request is queued, to show that one was made.
		int probes = adCount("status", null);
		String u = "q" + System.nanoTime();
		m.addUrlToQueue(D + "imp/" + u);
		m.addUrlToQueue(D + "nothing/" + u); // unknown tracker: fails, the rest still go
		m.addUrlToQueue(D + "event/" + u + "/tap");
		// The bundle's download tracker joins the same queue.
		assertTrue(m.processAdsBundle(bundle(u, "76", "{}"), u)); // queues the download tracker
		Loop.until(() -> adCount("imp", u) == 1 && adCount("event", u + "/tap") == 1 && adCount("download", u) == 1);
		assertTrue(adCount("status", null) > probes);
		// Waiting ensures the first batch has finished before the in-flight case starts.
		Loop.settle(500); // the last result is in
		m.addUrlToQueue(D + "imp/" + u + "b"); // b is in flight when c comes: each is sent once
		m.addUrlToQueue(D + "imp/" + u + "c");
		Loop.until(() -> adCount("imp", u + "c") == 1);
		Loop.settle(500);
		// Queuing c while b is still being sent must not send b a second time.
		assertEquals(1, adCount("imp", u + "b"));
	}

	@Test
	public void nothingIsSentUntilTheStatusSaysOk() throws Exception {
		// The probe answers 200, but this is not taken as OK, so the queue stays closed.
		AGCacheManager m = init(S + "_state"); // 200, but its "status" is a number
		String u = "p" + System.nanoTime();
		m.addUrlToQueue(D + "imp/" + u);
		Loop.settle(1000);
		assertEquals(0, adCount("imp", u));
	}

	@Test
	public void failingUrlIsTriedThreeTimesAndSentOnesLeaveTheQueue() throws Exception {
		AGCacheManager m = init(S + "status");
		String u = "r" + System.nanoTime(), click = "none/" + u;
		m.addUrlToQueue(D + "imp/" + u);
		m.addUrlToQueue(D + "click/" + click); // counted, then redirected to a missing landing page
		// The queue is read straight from the SDK's database to check fail counts.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("RalvaTraDB").getPath(), null, 0);
		for (int i = 1; i <= 4; i++) {
			// t goes 1, 2, 3, 3: the fourth round shows there is no fourth try after the third
			// failure removed the row.
			int t = Math.min(i, 3);
			// While t is below 3 the click stays queued with fail_count t; at 3 the queue is
			// empty.
			Loop.until(() -> adCount("click", click) == t && DatabaseUtils.queryNumEntries(db, "requests_queue") == (t < 3 ? 1 : 0)
					&& DatabaseUtils.queryNumEntries(db, "requests_queue", "fail_count = " + t) == (t < 3 ? 1 : 0));
			db.execSQL("UPDATE requests_queue SET fail_timestamp = 0"); // past the 300 s wait
			// A connectivity broadcast is what triggers the next try of the queued URL.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		Loop.settle(500);
		assertEquals(3, adCount("click", click));
		// The impression succeeded first time and left the queue, so it was sent exactly once.
		assertEquals(1, adCount("imp", u));
	}
}
