/*
 * Runs the ad Browser activity against the stub server's landing page. The first test waits for
 * the nav bar, which is built after setup, then checks its button art and visibility, passes
 * mailto and tel links through the WebViewClient, and closes the Browser with a bar button. The
 * second test holds back the layout work until the activity is destroyed and checks that the late
 * work then adds no bar.
 */
package com.ralvatra.mraid.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Runs from the packaged jar, where the Browser finds its nav bar art. */
@RunWith(AppTestRunner.class)
public class BrowserIT {
	@Test
	public void browserShowsPageWithNavBarArtAndHandsOnMailAndPhoneLinks() {
		// the ad session has made it by the time an ad opens the Browser
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		// The landing page is served over https by the stub server.
		String landing = "https://" + AppTestRunner.SERVER + "/ads/landing/101";
		// Refresh is turned off here, which the bar visibility checks below rely on.
		Browser browser = Robolectric.buildActivity(Browser.class, new Intent()
				.putExtra(Browser.URL_EXTRA, landing).putExtra(Browser.SHOW_REFRESH_EXTRA, false)).setup().get();
		// The bar with id 100 appears only after work posted back to the main looper has run, so
		// the test waits for it.
		Loop.until(() -> browser.findViewById(100) != null);
		LinearLayout bar = browser.findViewById(100);
		// Child 2 is skipped; each of the other four buttons must hold a decoded bitmap.
		for (int button : new int[] {0, 1, 3, 4}) {
			assertNotNull(((BitmapDrawable) ((ImageButton) bar.getChildAt(button)).getDrawable()).getBitmap());
		}
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		// With refresh off, child 3 is GONE while child 0 stays visible.
		assertEquals(View.GONE, bar.getChildAt(3).getVisibility());
		assertEquals(landing, shadowOf(browser.webview).getLastLoadedUrl());

		WebViewClient client = shadowOf(browser.webview).getWebViewClient();
		// A mailto link becomes ACTION_SEND, with the address split out as the recipient and the
		// subject taken from the query.
		client.shouldOverrideUrlLoading(browser.webview, "mailto:desk@example.org?subject=Course");
		Intent mail = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"desk@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Course", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// While a SIM is present, a tel link is handed to the dialer unchanged.
		client.shouldOverrideUrlLoading(browser.webview, "tel:5550100");
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		TelephonyManager phone = (TelephonyManager) browser.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM nothing is started, and the tel URL is loaded in the page itself.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		client.shouldOverrideUrlLoading(browser.webview, "tel:5550101");
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertEquals("tel:5550101", shadowOf(browser.webview).getLastLoadedUrl());

		// Child 4 finishes the Browser.
		bar.getChildAt(4).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void browserFirstInItsProcessAndClosedBeforeItsLayoutIsBuilt() {
		// Clearing the shadow's instance means the process has no CookieSyncManager yet, unlike in
		// the first test.
		ReflectionHelpers.setStaticField(ShadowCookieSyncManager.class, "sRef", null); // no ad session yet
		List<Runnable> layout = new ArrayList<>();
		// AsyncTask work is collected in this list instead of running, so the layout is built only
		// when the test says.
		ShadowPausedAsyncTask.overrideExecutor(layout::add);
		ActivityController<Browser> controller = Robolectric.buildActivity(Browser.class,
				new Intent().putExtra(Browser.URL_EXTRA, "https://" + AppTestRunner.SERVER + "/ads/landing/101")).setup();
		controller.pause().stop().destroy();
		// The held layout work runs after destroy, and the looper is idled so anything it posted
		// runs as well.
		layout.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// A destroyed Browser must not gain its nav bar.
		assertNull(controller.get().findViewById(100));
	}
}
