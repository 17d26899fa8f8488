/*
 * Checks that getScale gives widthPix divided by width when both are known (960 / 320 = 3). It
 * gives the passed screen density otherwise, both before widthPix is set and when width is 0.
 */
package com.ralvatra.sdk.model;

import static org.junit.Assert.assertEquals;

import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AGCGSizeTest {
	@Test
	public void scaleIsPixelsPerDipWhenKnownElseScreenDensity() {
		AGCGSize size = new AGCGSize(320, 50);
		assertEquals(1.5f, size.getScale(1.5f), 0);
		size.widthPix = 960;
		assertEquals(3f, size.getScale(1.5f), 0);
		size.width = 0;
		assertEquals(1.5f, size.getScale(1.5f), 0);
	}
}
