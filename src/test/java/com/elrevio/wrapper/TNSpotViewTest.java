/*
 * Drives wide banner spots against the stub server. It covers global and per-spot targeting in the
 * request, the listener call order, the image ad and its impression, a click that opens the in-app
 * browser and the timed refresh. It then checks an unknown spot id that fails and a tag spot that
 * loads third-party markup into its web view.
 */
package com.elrevio.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;
import com.ralvatra.mraid.view.Browser;
import com.norrerix.test.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TNSpotViewTest {
	static final String WIDE = "prognosis_wide_banner";

	/** Records the listener calls, with their url, error code or metadata. */
	public static class Events implements TNSpotEventListener {
		public final List<String> calls = new ArrayList<>();
		public int count(String call) { return Collections.frequency(calls, call); }
		public void onReceiveAd(TNSpotView v) { calls.add("receive"); }
		public void onFinishLoadingAd(TNSpotView v) { calls.add("finish"); }
		public void onFailedToReceiveAd(TNSpotView v, int code) { calls.add("failed " + code); }
		public void onAdRemovedFromSuperView() { calls.add("removed"); }
		public boolean shouldStartUrlLoading(TNSpotView v, String url) { calls.add(url); return true; }
		/**
		 * Only the adunit_id digits are kept, so metadata carrying "adunit_id":101 is recorded as
		 * meta 101.
		 */
		public void onMetadataReceive(String json) { calls.add("meta " + json.replaceAll(".*\"adunit_id\":(\\d+).*", "$1")); }
	}

	@Test
	public void spotShowsImageAdSendsImpressionOpensClickAndRefreshes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String ward = "ward " + System.nanoTime();
		TNController.getInstance().setGlobalState(activity, "Ward", ward);
		TNSpotView spot = new TNSpotView(activity, TNAdSize.TN_XX_WIDE_BANNER, WIDE, false);
		activity.setContentView(spot);
		spot.setTargetingParameter("Specialty", "Infectious Diseases");
		// The request must still carry the stored CHIP_KEY, not this forged lowercase parameter.
		spot.setTargetingParameter("chip_key", "forged");
		Events events = new Events();
		spot.addEventListener(events);
		int requests = StubServer.adCount("ad_requests", WIDE), imps = StubServer.adCount("imp", "spot:" + WIDE);
		// With interval 10, settling 8000 ms and then waiting for a second receive sees exactly
		// one refresh, so the request count ends two above its start.
		spot.setAutoUpdateInterval(10);
		spot.startUpdate();
		Loop.until(() -> events.count("finish") == 1);
		// Metadata arrives before receive, and finish comes last.
		assertEquals(List.of("meta 101", "receive", "finish"), events.calls);
		JSONObject query = StubServer.ads("last_request").getJSONObject(WIDE);
		assertEquals(ward, query.getString("Ward"));
		assertEquals("Infectious Diseases", query.getString("Specialty"));
		assertEquals("stub-chip-key", query.getString("CHIP_KEY"));
		ImageView image = (ImageView) spot.getChildAt(0);
		assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// Waits for exactly one new impression, counted under spot: plus the spot id.
		Loop.until(() -> StubServer.adCount("imp", "spot:" + WIDE) == imps + 1);

		image.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		// The click starts the in-app Browser, with the server's click url for ad 101 in its URL
		// extra.
		assertEquals("https://" + AppTestRunner.SERVER + "/ads/d/click/101/clickTAG", browser.getStringExtra(Browser.URL_EXTRA));

		Loop.settle(8000);
		Loop.until(() -> events.count("receive") == 2);
		assertEquals(requests + 2, StubServer.adCount("ad_requests", WIDE));
		spot.destroy();

		TNSpotView tag = null;
		// Both spots share the listener. The unknown id adds failed 0 and the tag spot adds the
		// third receive; tag ends as the tag spot.
		for (String id : new String[] {"no_such_spot", "prognosis_tag_banner"}) {
			tag = new TNSpotView(activity, TNAdSize.TN_XX_WIDE_BANNER, id, false);
			tag.setAutoUpdateInterval(0);
			tag.addEventListener(events);
			tag.startUpdate();
		}
		Loop.until(() -> events.count("failed 0") == 1 && events.count("receive") == 3);
		// The tag ad reaches the web view as data whose script calls showSpot with the third-party
		// template.
		assertTrue(shadowOf(tag.getAdWebView()).getLastLoadDataWithBaseURL().data.contains("RalvatraMobileApp.showSpot({\"template\":\"MobileApp::MThirdParty\""));
	}
}
