/*
 * Checks how the utility helpers build request URLs: the SSL flag picks the scheme, reserved
 * parameters are appended in order, and values are percent- or form-encoded. It also checks how
 * delivery and asset bases are read from an ad's environment JSON, falling back to the runner's
 * server host, and how tokens in ad markup are replaced from the ad's files, clicks, interactions
 * and variables.
 */
package com.ralvatra.sdk;

import static com.ralvatra.sdk.AGUtility.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrerix.test.AppTestRunner;

import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AGUtilityTest {
	/**
	 * The fallback host used whenever the environment gives no usable hostname.
	 */
	static final String HOST = AppTestRunner.SERVER;

	@Test
	public void requestUrlsJoinReservedParametersOverTheFlaggedScheme() {
		String ad = generateAdUrl("wide banner", "key&1", true);
		// AG_R is any digits and AG_LT exactly fourteen; the space in the path becomes %20 and the
		// & in the key becomes %26, so it cannot split the query.
		assertTrue(ad, ad.matches("https://" + Pattern.quote(HOST) + "/ads/spot/wide%20banner\\?AG_R=\\d+&AG_LT=\\d{14}&CHIP_KEY=key%261"));
		// In the query a space becomes "+", unlike in the path, and the false flag selects http.
		assertEquals("http://" + HOST + "/ads/session?CHIP_KEY=k+2", generateSessionUrl("k 2", false));
		// A null value still adds its name with an empty value, and the second parameter joins
		// with "&" because "?" is already present.
		assertEquals("u?a=1&b=", appendUrlQueryParameter(appendUrlQueryParameter("u", "a", "1"), "b", null));
		// A trailing and a leading slash collapse into one, a missing slash is added, an empty
		// component leaves the base as is, and a null base gives the component alone.
		assertEquals("h/d/imp", appendUrlPathComponent("h/", "/d/imp"));
		assertEquals("h/imp", appendUrlPathComponent("h", "imp"));
		assertEquals("h", appendUrlPathComponent("h", ""));
		assertEquals("imp", appendUrlPathComponent(null, "imp"));
	}

	@Test
	public void environmentBasesAndTokensFollowTheSslFlagWithServerFallback() throws Exception {
		JSONObject ad = new JSONObject("{env: {delivery: {http: {hostname: 'd:1', path: '/p'}, https: {hostname: 's:2', path: '/q'}},"
				+ " assets: {file: {hostname: '/data/ads'}, https: {hostname: 'a'}}},"
				+ " files: {logo: 'l.png'}, clicks: {clickTag: 'click/c'}, interactions: {more: 'event/m'}, variables: {headline: 'Hi'}}");
		JSONObject env = ad.getJSONObject("env");
		assertEquals("http://d:1/p", getDeliveryUrlBaseFromEnvironment(env, false));
		assertEquals("https://s:2/q", getDeliveryUrlBaseFromEnvironment(env, true));
		assertEquals("file:///data/ads", getAssetsUrlBaseFromEnvironment(env, true));
		assertEquals("https://" + HOST, getAssetsUrlBaseFromEnvironment(new JSONObject("{assets: {https: {hostname: ''}}}"), true));
		assertEquals("http://" + HOST, getDeliveryUrlBaseFromEnvironment(null, false));
		// File names resolve under the assets base and click and interaction paths under the
		// delivery base; variables go in verbatim, and an unknown token stays as written.
		assertEquals("file:///data/ads/l.png https://s:2/q/click/c https://s:2/q/event/m Hi https://s:2/q file:///data/ads __X__",
				replaceTokens("__LOGO__ __CLICKTAG__ __MORE__ __HEADLINE__ __DELIVERY_URL__ __ASSETS_URL__ __X__", ad, true));
		assertNull(replaceTokens(null, ad, true));
	}
}
