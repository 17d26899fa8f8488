/*
 * Checks which network fills the adview on PlayCase and Results. By default it is the spot
 * network, targeted from the saved profile; otherwise a mediated custom banner class named in
 * preferences fills it and picks a site by country. Impressions and failures are tracked through
 * PrognosisAnalytics.
 */
package com.norrerix.helper.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.helper.CaseDownloader;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.analytics.PrognosisAnalyticsTest;
import com.norrerix.test.StubServer;
import com.norrerix.prognosis.PlayCase;
import com.norrerix.prognosis.R;
import com.norrerix.prognosis.Results;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class BannerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Both screens need a case file and choice arrays; nine false entries mean nothing was chosen.
	 */
	private final Intent intent = new Intent().putExtra("filename", "case2.json")
			.putExtra("investigationChoices", new boolean[9]).putExtra("managementChoices", new boolean[9]);

	private ViewGroup banner(Class<? extends Activity> screen) {
		// The ad arrives after setup, so the helper waits for the adview's first child.
		ViewGroup ad = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.adview);
		Loop.until(() -> ad.getChildCount() > 0);
		return ad;
	}

	private void mediate(String sites) {
		// The mediation preferences name the custom banner class and give it a JSON map of country
		// code to site.
		app.getSharedPreferences("mopub_mediation", 0).edit().putString("custom_event_class", MobileTheoryBanner.class.getName())
				.putString("server_extras", sites).commit();
	}

	@Test
	public void banners() throws Exception {
		assertTrue(new CaseDownloader(app).downloadCase("case2.json"));
		SettingsHelper.getSharedInstace().setUserProfile("Physician", "Infectious diseases", "a@example.com");
		// ElreVio by default: the spot's image ad, asked for with the profile's targeting.
		ViewGroup spot = (ViewGroup) banner(PlayCase.class).getChildAt(0);
		assertNotNull(((ImageView) spot.getChildAt(0)).getDrawable());
		JSONObject asked = StubServer.ads("last_request").getJSONObject("prognosis_wide_banner");
		assertEquals("physician", asked.getString("Profession"));
		// The profile's specialty, Infectious diseases, goes out as code ID.
		assertEquals("ID", asked.getString("SpecialtyCode"));

		// MobileTheory: the site by country, "us" while none is detected.
		mediate("{\"us\":\"US-1\",\"gb\":\"GB-1\"}");
		// No country has been detected yet, so the us entry is used.
		assertEquals("Ad for site US-1 (ID)", ((TextView) banner(Results.class).getChildAt(0)).getText().toString());
		SettingsHelper.getSharedInstace().detectCountry();
		// After detection the stub server's GB answer selects GB-1.
		assertEquals("Ad for site GB-1 (ID)", ((TextView) banner(PlayCase.class).getChildAt(0)).getText().toString());
		Loop.until(() -> PrognosisAnalyticsTest.events().contains("Ad Impression network=MobileTheory"));
		assertTrue(PrognosisAnalyticsTest.events().contains("Ad Impression network=TommorowNetworks"));
		assertFalse(PrognosisAnalyticsTest.events().contains("Ad Fail"));
		// No site for the country: the failure is tracked.
		mediate("{\"us\":\"US-1\"}");
		// Without a gb entry no ad is shown, and the failure is recorded.
		ViewGroup none = Robolectric.buildActivity(Results.class, intent).setup().get().findViewById(R.id.adview);
		Loop.until(() -> PrognosisAnalyticsTest.events().contains("Ad Fail"));
		assertEquals(0, none.getChildCount());
	}
}
