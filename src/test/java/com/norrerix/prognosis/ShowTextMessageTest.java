/*
 * Checks that a case file that cannot be read turns into an error screen. PlayCase and Results
 * each finish and start ShowTextMessage; the test opens that screen from PlayCase's intent, reads
 * its title and its text with the stack trace, emails it, and closes it. A plain title-and-text
 * message is checked too, and it must offer no email button.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norrerix.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ShowTextMessageTest {

	@Test
	public void unreadableCaseShowsErrorWithTraceEmailAndClose() {
		// nosuch.json was never downloaded, so reading it fails.
		Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayCase.class).putExtra("filename", "nosuch.json");
		// Only create runs: PlayCase has already finished and queued the error screen by then.
		PlayCase playCase = Robolectric.buildActivity(PlayCase.class, play).create().get();
		assertTrue(playCase.isFinishing());
		// The error screen is built from the very intent PlayCase started, so its extras are the
		// ones the app really sent.
		ShowTextMessage screen = Robolectric.buildActivity(ShowTextMessage.class,
				shadowOf(playCase).getNextStartedActivity()).setup().get();
		assertEquals(screen.getString(R.string.play_error), ((TextView) screen.findViewById(R.id.topText)).getText().toString());
		String text = ((TextView) screen.findViewById(R.id.contentText)).getText().toString();
		// The text must name the file, the exception class and the stack frame where reading
		// failed; each frame starts on its own line.
		assertTrue(text, text.contains("nosuch.json") && text.contains("java.io.FileNotFoundException")
				&& text.contains("\ncom.norrerix.helper.CaseManager.<init>(CaseManager.java"));
		screen.findViewById(R.id.emailButton).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes through a chooser; the inner intent carries the address and the screen's
		// exact text as its body.
		assertEquals("errors@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(text, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		screen.findViewById(R.id.closeButton).performClick();
		assertTrue(screen.isFinishing());

		// a plain message, without an exception, offers no email button
		Intent plain = new Intent(screen, ShowTextMessage.class).putExtra("title", "Note").putExtra("text", "Hello");
		ShowTextMessage note = Robolectric.buildActivity(ShowTextMessage.class, plain).setup().get();
		assertEquals("Hello", ((TextView) note.findViewById(R.id.contentText)).getText().toString());
		// Without an exception there is nothing to email, so the button is GONE, not merely
		// hidden.
		assertEquals(View.GONE, note.findViewById(R.id.emailButton).getVisibility());

		// Results for a case that can't be read shows its error and closes too.
		Results results = Robolectric.buildActivity(Results.class, new Intent(screen, Results.class).putExtra("filename", "nosuch.json")
				.putExtra("investigationChoices", new boolean[4]).putExtra("managementChoices", new boolean[4])).create().get();
		// Results fails in create the same way and finishes at once.
		assertTrue(results.isFinishing());
		// Its error screen differs from PlayCase's only in the title, results_error.
		assertEquals(screen.getString(R.string.results_error), shadowOf(results).getNextStartedActivity().getStringExtra("title"));
	}
}
