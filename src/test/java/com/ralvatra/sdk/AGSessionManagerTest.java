/*
 * Tests the session manager against the stub server. A null context leaves it uninitialized. A
 * real context sets a session whose id cookie reaches the WebView cookie store and is registered
 * with the server. A reset then replaces that id without a second "Session is Set" broadcast.
 */
package com.ralvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;
import com.norrerix.test.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AGSessionManagerTest {
	/**
	 * Gives the RalvaTra_UID value from the cookies for the loopback host, so "a=1;
	 * RalvaTra_UID=abc9; b=2" gives "abc9", and gives "" when there is no cookie at all; if
	 * cookies exist without that name, replaceAll finds no match and returns the whole cookie
	 * string.
	 */
	static String uid() {
		String cookies = CookieManager.getInstance().getCookie("https://127.0.0.1");
		return cookies == null ? "" : cookies.replaceAll(".*RalvaTra_UID=(\\w*).*", "$1");
	}

	@Test
	public void sessionCookieGoesToWebViewAndOnlyFirstSessionIsAnnounced() {
		Context app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver count broadcasts, since a captured local
		// must stay effectively final.
		int[] announced = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) { announced[0]++; }
		}, new IntentFilter("Session is Set"));
		AGSessionManager sessions = AGSessionManager.getInstance();
		sessions.initialize(null);
		assertFalse(sessions.isInitialized());

		sessions.initialize(app);
		Loop.until(() -> announced[0] == 1);
		String first = uid();
		assertTrue(sessions.isSet());
		assertTrue(StubServer.ads("sessions").has(first));

		sessions.resetSession();
		Loop.until(() -> uid().length() > 0 && !uid().equals(first));
		assertTrue(StubServer.ads("sessions").has(uid()));
		// Waiting here gives a late second broadcast time to arrive, so the count check below can
		// catch a reset that announces again.
		Loop.settle(500);
		assertEquals(1, announced[0]);
	}
}
