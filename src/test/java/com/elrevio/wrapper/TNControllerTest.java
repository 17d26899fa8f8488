/*
 * Tests the controller singleton: the SDK preferences stored by the app's start, global targeting
 * that reaches spots made before and after it is set until it is cleared, and resizing a spot
 * inside its parent. Targeting is read back from what the stub server last received for the spot
 * id.
 */
package com.elrevio.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;
import com.norrerix.test.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TNControllerTest {
	static final String WIDE = "prognosis_wide_banner";

	static TNSpotView spot(Activity activity) {
		TNSpotView spot = new TNSpotView(activity, TNAdSize.TN_XX_WIDE_BANNER, WIDE, false);
		spot.setAutoUpdateInterval(0);
		return spot;
	}

	/** The targeting the server received with the spot's next request. */
	static JSONObject request(TNSpotView spot) throws Exception {
		// Counting first makes the wait end only on a request made after this call, so an earlier
		// request's targeting is never read.
		int before = StubServer.adCount("ad_requests", WIDE);
		spot.startUpdate();
		Loop.until(() -> StubServer.adCount("ad_requests", WIDE) > before);
		return StubServer.ads("last_request").getJSONObject(WIDE);
	}

	@Test
	public void chipKeyStoredAndGlobalStateReachesLiveAndNewSpotsUntilCleared() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences sdk = activity.getSharedPreferences("RALVATRA_SDK_PREF", 0);
		assertEquals("stub-chip-key", sdk.getString("CHIP_KEY", null));
		assertTrue(sdk.getBoolean("USE_HTTPS", false));

		TNController controller = TNController.getInstance();
		TNSpotView live = spot(activity);
		// A role unique to this run keeps a value left on the stub server from passing the
		// assertion.
		String role = "role " + System.nanoTime();
		controller.setGlobalState(activity, "Role", role);
		controller.setGlobalState(activity, "Country", "NZ");
		// A null context must leave the stored value alone: the request still carries NZ, not
		// lost.
		controller.setGlobalState(null, "Country", "lost");
		TNSpotView later = spot(activity);
		JSONObject query = request(live);
		assertEquals(role, query.getString("Role"));
		assertEquals("NZ", query.getString("Country"));
		assertEquals(role, request(later).getString("Role"));

		// Clearing has to reach both live spots and the stored global-state preferences, which
		// must end empty.
		controller.clearGobalState(activity);
		assertFalse(request(live).has("Role"));
		assertFalse(request(later).has("Country"));
		assertTrue(activity.getSharedPreferences(TNController.TN_GLOBAL_STATE_PREF, 0).getAll().isEmpty());
		live.destroy();
		later.destroy();
	}

	@Test
	public void resizedSpotTakesTheRequestedHeight() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		parent.addView(spot(activity));
		// The spot is read back from the parent after resizing, so the test holds whatever view
		// sits there then.
		TNController.getInstance().resizeSpot((TNSpotView) parent.getChildAt(0), 300, 250);
		TNSpotView resized = (TNSpotView) parent.getChildAt(0);
		Loop.until(() -> resized.getChildCount() > 0);
		float density = activity.getResources().getDisplayMetrics().density;
		// Height 250 dip becomes 250 times the density, truncated: at density 1.5 that is 375
		// pixels.
		assertEquals((int) (250 * density), resized.getChildAt(0).getLayoutParams().height);
		resized.destroy();
	}
}
