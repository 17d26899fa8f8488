/*
 * Loads an HTML5 banner through a TNSpotView and drives its MraidView through the page bridge. The
 * page helper calls bridge methods by name, as mraid.js would, then idles the looper. The test
 * walks the view through DEFAULT, EXPANDED, RESIZED, back to DEFAULT and finally HIDDEN, checking
 * its parent and height at each step. Along the way it checks an event tracker, an open call that
 * starts the Browser, and storePicture's success and failure callbacks. The steps depend on order,
 * because each one starts from the state the one before left.
 */
package com.ralvatra.mraid.view;

import static com.ralvatra.mraid.view.MraidView.ViewState.DEFAULT;
import static com.ralvatra.mraid.view.MraidView.ViewState.EXPANDED;
import static com.ralvatra.mraid.view.MraidView.ViewState.HIDDEN;
import static com.ralvatra.mraid.view.MraidView.ViewState.RESIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.elrevio.wrapper.TNAdSize;
import com.elrevio.wrapper.TNSpotView;
import com.elrevio.wrapper.TNSpotViewTest;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;
import com.norrerix.test.StubServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "hdpi")
public class MraidViewTest {
	/**
	 * Ad URLs use https against the stub server; the spot registers that protocol below.
	 */
	static final String ADS = "https://" + AppTestRunner.SERVER + "/ads/";

	/** Calls the bridge object as mraid.js does from the page, then runs what it posted. */
	static void page(MraidView view, String call, Object... args) throws Exception {
		// The bridge is the object the view exposes to JavaScript under this name.
		Object bridge = shadowOf(view).getJavascriptInterface("RalvatraMraidBridge");
		// Every public method with a matching name is invoked with the same arguments.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(call)) {
				method.setAccessible(true);
				method.invoke(bridge, args);
			}
		}
		// Bridge calls post their work to the main looper, so idling it makes their effects
		// visible to the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void html5AdBridgeCallsReachTheSpot() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TNSpotView spot = new TNSpotView(activity, TNAdSize.TN_XX_WIDE_BANNER, "prognosis_html5_banner", false);
		activity.setContentView(spot);
		spot.registerProtocol("https");
		TNSpotViewTest.Events events = new TNSpotViewTest.Events();
		spot.addEventListener(events);
		spot.setAutoUpdateInterval(0);
		spot.startUpdate();
		// The ad has arrived once receive fires, and only then is child 0 the MraidView.
		Loop.until(() -> events.count("receive") == 1);
		MraidView view = (MraidView) spot.getChildAt(0);
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("window.mraid = {"));
		assertTrue(html.contains("<img src=\"" + ADS + "assets/102/logo.png\""));
		assertTrue(html.contains(">Stethoscope Pro: hear the difference</span>"));
		// The WebView shadow never finishes a page by itself, so the test calls onPageFinished;
		// this moves the view to DEFAULT and fires finish once.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals(DEFAULT, view.getViewState());
		assertEquals(1, events.count("finish"));

		page(view, "expand", "");
		assertEquals(EXPANDED, view.getViewState());
		// Expanding takes the view out of the spot; back then restores it there.
		assertNotSame(spot, view.getParent());
		assertTrue(spot.onBackPressed());
		assertSame(spot, view.getParent());
		float density = activity.getResources().getDisplayMetrics().density;
		page(view, "resize", 300, 100);
		assertEquals(RESIZED, view.getViewState());
		// The config is hdpi, where density is 1.5, so a 100 dp resize gives a height of 150 px.
		assertEquals((int) (100 * density), view.getLayoutParams().height);
		page(view, "close");
		assertEquals(DEFAULT, view.getViewState());
		// Closing from RESIZED gives DEFAULT and the banner's 50 dp, which is 75 px here.
		assertEquals((int) (50 * density), view.getLayoutParams().height);

		int expands = StubServer.adCount("event", "102/expand");
		String tracker = URLEncoder.encode(ADS + "d/event/102/expand", "UTF-8");
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ralvatra://regevent?url=" + tracker));
		Loop.until(() -> StubServer.adCount("event", "102/expand") == expands + 1);

		String click = ADS + "d/click/102/clickTAG";
		// open both reports the URL to the spot's listener and starts the Browser on it.
		page(view, "open", click);
		assertTrue(events.calls.contains(click));
		assertEquals(click, shadowOf(activity).getNextStartedActivity().getStringExtra(Browser.URL_EXTRA));

		// storePicture needs mounted external storage to write into Pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		page(view, "storePicture", ADS + "assets/102/logo.png");
		// The result comes back to the page as a javascript URL calling _storePictureDone with
		// true or false.
		Loop.until(() -> shadowOf(view).getLastLoadedUrl().contains("_storePictureDone(true)"));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "logo.png").isFile());
		page(view, "storePicture", ADS + "assets/102/missing.png");
		Loop.until(() -> shadowOf(view).getLastLoadedUrl().contains("_storePictureDone(false)"));

		page(view, "close");
		// Closing from DEFAULT hides the view and detaches the whole spot, firing removed once.
		assertEquals(HIDDEN, view.getViewState());
		assertNull(spot.getParent());
		assertEquals(1, events.count("removed"));
		spot.destroy();
	}
}
