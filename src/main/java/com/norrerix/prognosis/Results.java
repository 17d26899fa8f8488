/*
 * Shows the outcome of a played case. It reads the filename and both choice arrays that
 * PlayCase.showResults put in the intent, reloads the case and has CaseManager score the choices.
 * It then fills four tabs: a tiered summary, an analysis table marking each choice right or wrong,
 * the HTML discussion and a comments list. The first tab button closes the activity instead of
 * showing a tab. Comments are added through AddComment, started for a result. showLoading and
 * notifyDataChanges post their work to the UI thread, so they can be called from other threads.
 */
package com.norrerix.prognosis;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrerix.helper.CaseManager;
import com.norrerix.helper.Utils;
import com.norrerix.helper.adapter.CommentsAdapter;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.helper.ui.AdvertisingActivity;
import com.norrerix.helper.ui.LayoutHelper;
import com.norrerix.helper.ui.PrognosisButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class Results extends AdvertisingActivity {
	/**
	 * Sized to match tabButtons, but slot 0 stays null because the main menu button has no view;
	 * loops over tabs start at 1.
	 */
	private View[] tabs;
	private PrognosisButton[] tabButtons;
	private boolean[] investigationChoices;
	private boolean[] managementChoices;
	private String filename;
	private CaseManager manager;
	private JSONObject caseData;

	/**
	 * Score tiers: 7 or more is "done well", 4 to 6 is "done ok", below 4 is "done poorly".
	 */
	public static final int DONE_WELL_SCORE = 7;
	public static final int DONE_OK_SCORE = 4;
	/**
	 * Request code that onActivityResult matches to recognise AddComment's reply.
	 */
	private static final int ADD_COMMENT_RESULT = 10;

	/**
	 * Index of the visible tab, 1..4 once tabButtonClick has matched a button.
	 */
	private int currentTab;
	private View progressMask;
	private CommentsAdapter commentsAdapter;
	private int score = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean tablet = LayoutHelper.isTablet(this);
		if(tablet) {
			setContentView(R.layout.tablet_activity_results);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_results);
		}
		super.onCreate(savedInstanceState);

		// Tab buttons
		tabButtons = new PrognosisButton[5];
		tabButtons[0] = (PrognosisButton)findViewById(R.id.mainMenuButton);
		tabButtons[1] = (PrognosisButton)findViewById(R.id.resultsButton);
		tabButtons[2] = (PrognosisButton)findViewById(R.id.analysisButton);
		tabButtons[3] = (PrognosisButton)findViewById(R.id.discussionButton);
		tabButtons[4] = (PrognosisButton)findViewById(R.id.commentsButton);

		// Tabs
		tabs = new View[5];
		tabs[1] = findViewById(R.id.resultsView);
		tabs[2] = findViewById(R.id.analysisView);
		tabs[3] = findViewById(R.id.discussionView);
		tabs[4] = findViewById(R.id.commentsView);

		// Resize buttons if not a tablet
		if(!tablet) {
			LayoutHelper.ResizeButtons(tabButtons, getWindowManager().getDefaultDisplay());
		}

		filename = getIntent().getExtras().getString("filename");
		// The arrays are indexed like the case's "investigations" and "management" JSON arrays.
		investigationChoices = getIntent().getExtras().getBooleanArray("investigationChoices");
		managementChoices = getIntent().getExtras().getBooleanArray("managementChoices");
		// Tracked before the case loads, so a finish is recorded even if loading fails below.
		PrognosisAnalytics.trackFinish(filename, investigationChoices, managementChoices);

		try {
			manager = new CaseManager(this, filename);
			caseData = manager.getCaseData();
			score = manager.calculateScore(investigationChoices, managementChoices);
		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.showError(this, getString(R.string.results_error), ex);
			finish();
			return;
		}

		TextView topText = (TextView)findViewById(R.id.topText);
		topText.setText(manager.getName());

		if(tablet) {
			TextView specialtyText = (TextView)findViewById(R.id.specialtyText);
			if(specialtyText!=null) {
				specialtyText.setText(manager.getSpecialty());
			}
		}

		for(int k = 0;k<tabButtons.length;k++) {
			tabButtons[k].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabButtonClick(v.getId());
				}
			});
		}

		TextView resultText = (TextView)findViewById(R.id.resultText);
		ImageView resultImage = (ImageView)findViewById(R.id.resultImage);
		ImageView resultIcon = (ImageView)findViewById(R.id.resultIcon);
		// For example, a score of 5 fails the first test (5 < 7) and passes the second (5 >= 4),
		// so it shows the "done ok" text and images.
		if(score >= DONE_WELL_SCORE) {
			resultText.setText(getString(R.string.done_well));
			resultImage.setImageResource(R.drawable.results_well);
			resultIcon.setImageResource(R.drawable.done_well_icon);
		} else if (score >= DONE_OK_SCORE) {
			resultText.setText(getString(R.string.done_ok));
			resultImage.setImageResource(R.drawable.results_ok);
			resultIcon.setImageResource(R.drawable.done_ok_icon);
		} else {
			resultText.setText(getString(R.string.done_poorly));
			resultImage.setImageResource(R.drawable.results_poorly);
			resultIcon.setImageResource(R.drawable.done_poorly_icon);
		}

		TableLayout investigationDetails = (TableLayout)findViewById(R.id.investigationDetails);
		TableLayout managementDetails = (TableLayout)findViewById(R.id.managementDetails);
		try {
			// If "investigations" is missing, getJSONArray throws and the management table is
			// skipped as well.
			populateDetails(investigationDetails, caseData.getJSONArray("investigations"), investigationChoices);
			populateDetails(managementDetails, caseData.getJSONArray("management"), managementChoices);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		WebView discussionWebView = (WebView)findViewById(R.id.discussionWebView);
		try {
			// The discussion is loaded as HTML with no base URL. On failure, finish() is not
			// followed by a return, so the setup below still runs before the activity closes.
			discussionWebView.loadDataWithBaseURL(null, caseData.getString("discussion"), "text/html", "UTF-8", null);
		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.showError(this, getString(R.string.discussion_error), ex);
			finish();
		}

		progressMask = findViewById(R.id.progressMask);
		try {
			commentsAdapter = new CommentsAdapter(this, filename);
			ListView commentsList = (ListView)findViewById(R.id.commentsList);
			commentsList.setAdapter(commentsAdapter);
			commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int pos, long id) {
					// Only position 0 starts AddComment; taps on other rows do nothing.
					if(pos == 0) {
						addComment();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		LinearLayout pearlLayout = (LinearLayout)findViewById(R.id.pearlLayout);
		TextView pearlTitle = (TextView)findViewById(R.id.pearlTitle);
		TextView pearlText = (TextView)findViewById(R.id.pearlText);
		Button playAgain = (Button)findViewById(R.id.playAgain);
		Button share = (Button)findViewById(R.id.share);
		try {
			// Three cases. With no pearl, or an empty one, the pearl title, pearl text and share
			// button are hidden and the background is cleared. With a pearl and a score of 7 or
			// more, the pearl is shown under the "did you know" title and play-again is hidden.
			// With a pearl and a lower score, the pearl text and share are hidden, while the title
			// and play-again stay.
			if(!caseData.has("clinical_pearl") || caseData.getString("clinical_pearl").equals("")) {
				pearlLayout.setBackgroundColor(Color.TRANSPARENT);
				pearlTitle.setVisibility(View.GONE);
				pearlText.setVisibility(View.GONE);
				share.setVisibility(View.GONE);
			} else {
				if(score >= DONE_WELL_SCORE) {
					pearlText.setText(caseData.getString("clinical_pearl"));
					pearlTitle.setText(getString(R.string.did_you_know));
					playAgain.setVisibility(View.GONE);
				} else {
					pearlText.setVisibility(View.GONE);
					share.setVisibility(View.GONE);
				}
			}

			// Both listeners are attached even when their button has been hidden above.
			playAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tryAgain();
				}
			});

			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only the tablet layout has this extra button, which also restarts the case.
		if(tablet) {
			PrognosisButton tryAgain = (PrognosisButton)findViewById(R.id.tryAgainButton);
			tryAgain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tryAgain();					
				}
			});
		}
		
		// The saved value is a button's view id; with no saved value the results tab (index 1)
		// opens.
		if(savedInstanceState!=null && savedInstanceState.containsKey("currentTab")) {
			tabButtonClick(savedInstanceState.getInt("currentTab"));
		} else {
			tabButtonClick(tabButtons[1].getId());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ADD_COMMENT_RESULT) {
			// COMMENT_ADD_SUCCESS from AddComment reloads the comments and COMMENT_ADD_FAILED shows
			// an error. Any other code, such as a cancel, is ignored.
			if(resultCode==AddComment.COMMENT_ADD_SUCCESS) {
				commentsAdapter.loadData();
			} else if(resultCode==AddComment.COMMENT_ADD_FAILED) {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setMessage(getString(R.string.add_comment_error))
				.setPositiveButton(getString(R.string.ok), null).show();
			}
		}
	}

	/**
	 * The reply arrives in onActivityResult under ADD_COMMENT_RESULT.
	 */
	private void addComment() {
		Intent intent = new Intent(this, AddComment.class);
		intent.putExtra("filename", filename);
		startActivityForResult(intent, ADD_COMMENT_RESULT);
	}

	/**
	 * Shows or hides progressMask on the UI thread, so it can be called from a background thread.
	 */
	public void showLoading(final boolean loading) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressMask.setVisibility(loading?View.VISIBLE:View.GONE);
			}
		});
	}

	/**
	 * Hides the mask and refreshes the list on the UI thread. Because this runs on the UI thread,
	 * the nested runOnUiThread in showLoading runs at once, before notifyDataSetChanged.
	 */
	public void notifyDataChanges() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoading(false);
				commentsAdapter.notifyDataSetChanged();
			}
		});
	}

	private void tabButtonClick(int buttonID) {

		if(buttonID == R.id.mainMenuButton) {
			// There is no return after finish(), so the loop below still runs. The main menu id
			// matches no button from index 1 on, so all tabs are hidden and currentTab stays as it
			// was.
			finish();
		}

		// Start at position 1 because 0 is the main menu button which isn't a tab
		for(int k = 1;k<tabButtons.length;k++) {
			if(tabButtons[k].getId()==buttonID) {
				tabButtons[k].setSelected(true);
				tabs[k].setVisibility(View.VISIBLE);
				currentTab = k;
			} else {
				tabButtons[k].setSelected(false);
				tabs[k].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds one row per JSON entry, showing its name, the user's Yes/No and a right or wrong icon.
	 * A choice counts as right when an "essential" or "relevant" item was chosen, or an
	 * "irrelevant" or "harmful" item was not; any other "correct" value always shows wrong. For
	 * example, a "harmful" item that was chosen is wrong. An exception stops the remaining rows
	 * and is only logged.
	 */
	private void populateDetails(TableLayout layout, JSONArray data, boolean[] choices) {
		try {
			for(int i=0;i<data.length();i++) {
				LayoutInflater inflater = LayoutInflater.from(this);
				TableRow row = (TableRow)inflater.inflate(R.layout.results_row, layout, false);

				TextView name = (TextView)row.findViewById(R.id.name);
				name.setText(data.getJSONObject(i).getString("name"));

				TextView choice = (TextView)row.findViewById(R.id.choice);
				choice.setText(choices[i]?"Yes":"No");

				ImageView result = (ImageView)row.findViewById(R.id.result);
				String correctAnswer = data.getJSONObject(i).getString("correct");
				boolean correctStatus = false;
				if((correctAnswer.equals("essential") || correctAnswer.equals("relevant"))
						&& (choices[i] == true)) {
					correctStatus = true;
				}
				if((correctAnswer.equals("irrelevant") || correctAnswer.equals("harmful"))
						&& (choices[i] == false)) {
					correctStatus = true;
				}
				result.setImageResource(correctStatus ? R.drawable.right : R.drawable.wrong);
				layout.addView(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void share() {
		try {
			// Create the text message with a string
			String case_url = String.format(getString(R.string.case_url), Uri.encode(caseData.getString("name")));
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// The shared text is the clinical pearl, then " - ", then the case URL; share is
			// visible only when a pearl exists and the score is 7 or more.
			sendIntent.putExtra(Intent.EXTRA_TEXT, caseData.getString("clinical_pearl") + " - " + case_url);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			// Tracked only after the send intent has been started without an exception.
			PrognosisAnalytics.trackShare(filename, score);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts PlayCase on the same case and finishes, so going back from the new play does not
	 * return to these results.
	 */
	private void tryAgain() {
		Intent intent = new Intent(this, PlayCase.class);
		intent.putExtra("filename", filename);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected button's view id, which onCreate passes back to tabButtonClick.
		outState.putInt("currentTab", tabButtons[currentTab].getId());
	}
}
