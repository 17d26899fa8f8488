/*
 * compareVersions compares dotted parts as numbers, so 4.10 is above 4.9, and a missing part
 * counts as zero, making 4.2 equal 4.2.0.
 */
package com.norrerix.helper;

import static org.junit.Assert.*;

import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UtilsTest {

	@Test
	public void compareVersionsOrdersDottedNumbers() {
		assertTrue(Utils.compareVersions("4.1.9", "4.2") < 0);
		assertTrue(Utils.compareVersions("1.0", "4.2") < 0);
		assertTrue(Utils.compareVersions("4.10", "4.9") > 0);
		assertTrue(Utils.compareVersions("4.2.5", "4.2") > 0);
		assertTrue(Utils.compareVersions("5", "4.2") > 0);
		assertEquals(0, Utils.compareVersions("4.2", "4.2.0"));
	}
}
