package com.norrerix.test;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, against the stub server (stubs/server/server.py), which it starts
 * once per JVM unless one already listens.
 */
public class AppTestRunner extends RobolectricTestRunner {
	/** The stub server's host:port, the one strings.xml names; the build sets it. */
	public static final String SERVER = System.getProperty("ralvatra.host", "127.0.0.1:18790");
	/**
	 * Static, so one process serves every runner in the JVM; null when a server was already
	 * listening and none was started here.
	 */
	private static Process server;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		// Every test class builds a runner; after the first, startServer returns at once.
		startServer();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// org.apache.http comes whole from httpclient 4.5.14, not partly from android-all's
		// leftover classes, which break its https scheme.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return Lifecycle.class;
	}

	/**
	 * Robolectric gives each test a new application, but the app's singletons would keep the
	 * previous test's context: they are dropped after each test.
	 */
	public static class Lifecycle extends DefaultTestLifecycle {
		/**
		 * Pairs of class name and static field name. A class or field that can't be found fails
		 * every test, so entries must match the classes on the test classpath.
		 */
		private static final String[][] SINGLETONS = {
				{"com.norrerix.helper.SettingsHelper", "sharedInstance"},
				{"com.norrerix.helper.ResultsSyncHelper", "sharedInstance"},
				{"com.norrerix.singlesignon.SingleSignOn", "sharedInstance"},
				{"com.elrevio.wrapper.TNController", "controller"},
				{"com.ralvatra.sdk.AGSessionManager", "singleton"},
				{"com.ralvatra.sdk.AGCacheManager", "singleton"},
				{"com.facebook.Session", "activeSession"},
				{"com.google.android.gms.gcm.GoogleCloudMessaging", "instance"},
				{"android.support.v4.content.LocalBroadcastManager", "mInstance"}};

		@Override
		public void afterTest(Method method) {
			try {
				for (String[] singleton : SINGLETONS) {
					Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
					field.setAccessible(true);
					// A static field takes null as its receiver; a final field would throw here
					// and fail the test.
					field.set(null, null);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static synchronized void startServer() {
		// server covers a start from this JVM, listening() a server started outside it, which is
		// then neither owned nor stopped here.
		if (server != null || listening()) {
			return;
		}
		try {
			// The log redirect needs the target folder to exist.
			new File("target").mkdirs();
			server = new ProcessBuilder("python3", "stubs/server/server.py")
					.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
			// Only a process started here is destroyed when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Waits up to 100 × 100 ms = 10 s, then goes on without error even if nothing listens.
			for (int i = 0; i < 100 && !listening(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	private static boolean listening() {
		// A SERVER without a colon or with a bad port throws inside the try below and reads as not
		// listening.
		String[] hostPort = SERVER.split(":");
		// Connecting and closing at once is the whole probe.
		try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
