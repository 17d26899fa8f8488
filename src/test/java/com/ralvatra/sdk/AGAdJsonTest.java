/*
 * Feeds AGAdJson metadata strings and checks the ad type each template gives, the click and
 * impression URLs built from the delivery host and path, and the HTML payload built from local
 * files. The listener copies the metadata and the HTML into fields, and those fields are what the
 * asserts read. A second test turns off every location provider, asks for a geolocated ad, and
 * waits for the stub server to count the request.
 */
package com.ralvatra.sdk;

import static com.ralvatra.sdk.AGSpotView.AGSpotType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;

import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;
import com.norrerix.test.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AGAdJsonTest {
	/**
	 * Both fields are written only by the listener, so they show the last callback's value.
	 */
	JSONObject dictionary;
	String html;

	@Test
	public void templatesPickAdTypeAndPayloadAndBadMetadataIsReported() throws Exception {
		AGAdJson ad = new AGAdJson(RuntimeEnvironment.getApplication(), new AGAdJson.AGAdJsonListener() {
			public void onMetadataDownloadComplete(JSONObject d, AGSpotView.AGSpotType type) { dictionary = d; }
			public void onImagePayloadDownloadComplete(Bitmap image) { }
			public void onHtmlPayloadDownloadComplete(String payload) { html = payload; }
		}, (JSONObject) null, false);
		// The template's prefix before :: does not decide the type; the name after it does.
		ad.requestJsonResult("{template: 'MobileApp::MThirdParty'}");
		assertEquals(AGTypeMobileThirdParty, ad.getAdType());
		ad.requestJsonResult("{template: 'MobileApp::MNative-Feed'}");
		assertEquals(AGTypeMobileNativeThirdParty, ad.getAdType());
		ad.requestJsonResult("{template: 'TabletApp::MJavascript'}");
		assertEquals(AGTypeMobileCustomJavascript, ad.getAdType());
		ad.requestJsonResult("{template: 'MobileApp::MImage', impression_tracker: 'imp/7', clicks: {clickTAG: 'click/7/c'},"
				+ " env: {delivery: {https: {hostname: 'h', path: '/d'}}}}");
		assertEquals(AGTypeMobileImage, ad.getAdType());
		assertEquals("https://h/d/click/7/c", ad.getImageAdClickUrl());
		assertEquals("https://h/d/imp/7", ad.getImpressionTrakerUrl());

		// A temporary folder stands as the file host, so the HTML payload is read from disk.
		File folder = Files.createTempDirectory("ad").toFile();
		Files.writeString(new File(folder, "index.html").toPath(), "<p>__HEADLINE__</p>");
		// Each variable fills its upper-case placeholder: headline replaces __HEADLINE__.
		String local = "template: 'TabletApp::THtml5', env: {assets: {file: {hostname: '" + folder + "'}}}, variables: {headline: 'Hi'}, ";
		ad.requestJsonResult("{" + local + "files: {html_file: 'index.html'}}");
		assertEquals(AGTypeMobileHtml5, ad.getAdType());
		// A later HTML5 ad clears the image ad's click URL.
		assertNull(ad.getImageAdClickUrl());
		assertEquals("<p>Hi</p>", html);
		// An html_file path that climbs with .. yields no payload.
		ad.requestJsonResult("{" + local + "files: {html_file: 'x/../index.html'}}");
		assertNull(html);

		ad.requestJsonResult("no json");
		// Text that is not JSON leaves dictionary null.
		assertNull(dictionary);
	}

	@Test
	public void geolocatedAdWithEveryLocationProviderOffIsMade() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is turned off, so the ad must be requested without a location.
		for (String provider : location.getAllProviders()) {
			shadowOf(location).setProviderEnabled(provider, false);
		}
		// The server's counter survives across tests, so the test compares against the count taken
		// before the request.
		int requests = StubServer.adCount("ad_requests", "prognosis_wide_banner");
		AGAdJson ad = new AGAdJson(app, null, "prognosis_wide_banner", true);
		ad.requestNewAd();
		Loop.until(() -> StubServer.adCount("ad_requests", "prognosis_wide_banner") > requests);
		// reset stops the ad's further work once the request is seen.
		ad.reset();
	}
}
