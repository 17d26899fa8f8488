/*
 * Runs the whole comment flow of the results screen in one test. A downloaded case's Results list
 * shows the seeded comments, and a signed-in user adds one through AddComment and sees it with a
 * delete button. A comment on an unknown case sends back a failure code, which Results turns into
 * an error dialog, and deleting the new comment shrinks the list again. The steps share one
 * Results activity and the intent it started, so they only work in this order.
 */
package com.norrerix.prognosis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.helper.CaseDownloader;
import com.norrerix.helper.FileHelper;
import com.norrerix.test.AppTestRunner;
import com.norrerix.test.Loop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class CommentsTest {
	/**
	 * Passes null as the convert view, so each call builds its own row rather than returning a row
	 * that is on screen.
	 */
	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.commentText)).getText().toString();
	}

	@Test
	public void comments() throws Exception {
		// Results is given only the file name, so the case must be on the device first; the
		// nine-entry choice arrays are all false.
		assertTrue(new CaseDownloader(RuntimeEnvironment.getApplication()).downloadCase("case1.json"));
		Results results = Robolectric.buildActivity(Results.class, new Intent().putExtra("filename", "case1.json")
				.putExtra("investigationChoices", new boolean[9]).putExtra("managementChoices", new boolean[9])).setup().get();
		ListView list = results.findViewById(R.id.commentsList);
		ListAdapter adapter = list.getAdapter();
		// Comments load asynchronously, so the count is read only once the adapter has rows.
		Loop.until(() -> adapter.getCount() > 0);
		int count = adapter.getCount();
		// The seeded comments, newest first, nobody's own.
		View last = adapter.getView(count - 1, null, list);
		assertEquals("Good reminder to score CURB-65 before deciding on admission.", text(last));
		assertEquals("I ordered the sputum culture too, nice to see it counted.", text(adapter.getView(count - 2, null, list)));
		assertEquals(View.GONE, last.findViewById(R.id.deleteButton).getVisibility());

		// The intent started here is kept as started and reused below, both to build the
		// AddComment screens and to route their results back to Results.
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		Intent started = shadowOf(results).getNextStartedActivityForResult().intent;
		AddComment add = Robolectric.buildActivity(AddComment.class, started).setup().get();
		TextView field = add.findViewById(R.id.commentText);
		// The field stays disabled until sign-in succeeds, which the button click below starts.
		assertFalse(field.isEnabled());
		add.findViewById(R.id.facebookButton).performClick();
		Loop.until(field::isEnabled);
		assertEquals(View.GONE, add.findViewById(R.id.loginMask).getVisibility());
		// Whitespace-only text must not be posted: after a short settle the screen is still open.
		field.setText("  ");
		add.findViewById(R.id.addButton).performClick();
		Loop.settle(500);
		assertFalse(add.isFinishing());
		// The nanoTime suffix keeps the text unique, so the check after deletion cannot match an
		// older comment.
		String mine = "Mine " + System.nanoTime();
		field.setText(mine);
		add.findViewById(R.id.addButton).performClick();
		Loop.until(add::isFinishing);
		assertEquals(AddComment.COMMENT_ADD_SUCCESS, shadowOf(add).getResultCode());
		shadowOf(results).receiveResult(started, shadowOf(add).getResultCode(), null);
		Loop.until(() -> adapter.getCount() == count + 1);
		// The new comment is at position 1; its delete button shows because it is the user's own,
		// unlike the seeded rows checked above.
		View row = adapter.getView(1, null, list);
		assertEquals(mine, text(row));
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());

		// A comment on a case this device doesn't have fails.
		AddComment unknown = Robolectric.buildActivity(AddComment.class, new Intent().putExtra("filename", "nosuch.json")).setup().get();
		((TextView) unknown.findViewById(R.id.commentText)).setText("Lost");
		unknown.findViewById(R.id.addButton).performClick();
		Loop.until(unknown::isFinishing);
		assertEquals(AddComment.COMMENT_ADD_FAILED, shadowOf(unknown).getResultCode());
		// Handing the failed code to Results through the earlier intent makes it show the
		// add-comment error dialog.
		shadowOf(results).receiveResult(started, shadowOf(unknown).getResultCode(), null);
		assertEquals(results.getString(R.string.add_comment_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		row.findViewById(R.id.deleteButton).performClick();
		Thread.sleep(1000); // the delete is done by now, but the list's data changes only on the UI thread
		assertEquals(count + 1, adapter.getCount());
		Loop.until(() -> adapter.getCount() == count);
		assertNotEquals(mine, text(adapter.getView(1, null, list)));

		// Comments that can't be loaded (a case the server doesn't have) leave no loading mask.
		FileHelper files = new FileHelper(results);
		// A copy of case1 under a new name exists here but not on the server, so its comments fail
		// to load, and the mask must still be hidden.
		files.writeFile("local.json", files.readJSONObject("case1.json"));
		Results local = Robolectric.buildActivity(Results.class, new Intent().putExtra("filename", "local.json")
				.putExtra("investigationChoices", new boolean[4]).putExtra("managementChoices", new boolean[4])).setup().get();
		Loop.until(() -> local.findViewById(R.id.progressMask).getVisibility() == View.GONE);

		// Signed out, and turned while signing in: the new screen takes the sign-in's result.
		results.getSharedPreferences("results", 0).edit().remove("auth_info").commit();
		ActivityController<AddComment> turned = Robolectric.buildActivity(AddComment.class, started).setup();
		turned.get().findViewById(R.id.googleButton).performClick();
		// The activity is replaced while sign-in is pending; the result with request code 100 then
		// goes to the new instance, whose field must become enabled.
		turned.recreate();
		turned.get().onActivityResult(100, Activity.RESULT_OK, null);
		TextView turnedField = turned.get().findViewById(R.id.commentText);
		Loop.until(turnedField::isEnabled);
	}
}
