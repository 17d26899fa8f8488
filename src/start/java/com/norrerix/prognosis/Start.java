package com.norrerix.prognosis;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norrerix.test.AppTestRunner;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: Robolectric creates PrognosisApp and Dashboard from the
 * manifest, against the stub server, runs the main looper until the home screen has loaded, and
 * writes a screenshot of the window to target/home-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// setup runs the activity through create, start, resume and visible.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ViewGroup otherApps = (ViewGroup) dashboard.findViewById(R.id.otherAppsList);
		ViewGroup messages = (ViewGroup) dashboard.findViewById(R.id.messagesList);
		// Other apps, messages and their icons arrive from background threads.
		for (int i = 0; i < 100 && (otherApps.getChildCount() == 0 || messages.getChildCount() == 0); i++) {
			// The sleep gives background threads time to post their results; idle then runs them
			// on the main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// About one more second, so icons that arrive after the first rows are drawn too.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = dashboard.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode, set on the class, makes draw render real pixels into the bitmap.
		window.draw(new Canvas(screen));
		// The path is relative to the working directory; FileOutputStream throws if target/ does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen written to target/home-screen.png");
	}
}
