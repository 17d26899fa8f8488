package com.norrerix.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The app's work runs on its own threads and posts back to the main looper: these run that looper
 * until the awaited state is reached.
 */
public final class Loop {
	private Loop() {
	}

	/** Runs the main looper until condition holds; fails after ten seconds. */
	public static void until(BooleanSupplier condition) {
		// 200 rounds with 50 ms sleeps come to about ten seconds.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(50);
		}
		// One last check after the final idle; fails the test if it still doesn't hold.
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	/** Runs the main looper for a while, for work that must have had its chance to happen. */
	public static void settle(long millis) {
		// settle(120) idles after 0, 50 and 100 ms of waiting and once more below: four idles, 150
		// ms asleep. settle(0) just idles once.
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
