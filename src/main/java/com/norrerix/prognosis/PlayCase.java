/*
 * Runs one case, which CaseManager loads from the "filename" intent extra, across four tabs: the
 * history text, an examination image, a table of investigations the user can order and a table of
 * management toggles. The user's choices live in two boolean arrays, with one slot per entry of
 * the case's "investigations" and "management" JSON arrays. onSaveInstanceState saves them and
 * onCreate restores them when the activity is recreated. The tab buttons switch which tab is
 * visible. The finish button asks for confirmation, then hands the choices to Results and closes
 * with CASE_FINISHED.
 */
package com.norrerix.prognosis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrerix.helper.CaseManager;
import com.norrerix.helper.Utils;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.helper.ui.AdvertisingActivity;
import com.norrerix.helper.ui.LayoutHelper;
import com.norrerix.helper.ui.PrognosisButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayCase extends AdvertisingActivity {
	/**
	 * Four content views, indexed like the first four tabButtons; the fifth button (finish) has no
	 * tab.
	 */
	private View[] tabs;
	private PrognosisButton[] tabButtons;
	private CaseManager manager;
	private String filename;
	private JSONObject caseData;
	/**
	 * Index into tabs and tabButtons, kept in 0..3 by tabButtonClick; it starts at 0, so the
	 * layout listener below is attached to the history tab.
	 */
	private int currentTab;
	/**
	 * One slot per "investigations" entry; a slot becomes true when that investigation is ordered
	 * and nothing here sets it back to false.
	 */
	private boolean[] investigationChoices;
	/**
	 * One slot per "management" entry, mirroring the checked state of its toggle.
	 */
	private boolean[] managementChoices;

	/**
	 * Result code set by showResults just before this activity finishes.
	 */
	public static final int CASE_FINISHED = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean tablet = LayoutHelper.isTablet(this);
		if(tablet) {
			setContentView(R.layout.tablet_activity_play_case);
		} else {
			// Phones are locked to portrait and use the phone layout; tablets keep their
			// orientation and use the tablet layout.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_play_case);
		}
		super.onCreate(savedInstanceState);
		
		// Results.tryAgain starts this activity with the "filename" extra read here.
		filename = getIntent().getExtras().getString("filename");
		try {
			manager = new CaseManager(this, filename);
			caseData = manager.getCaseData();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showError(this, getString(R.string.play_error), e);
			// finish() does not stop this method: return, as manager is null and the views below need it.
			finish();
			return;
		}
		// Reached only when the case loaded, so a failed load is not tracked as a play.
		PrognosisAnalytics.trackPlay(filename);

		// Tab Buttons
		tabButtons = new PrognosisButton[5];
		tabButtons[0] = (PrognosisButton)findViewById(R.id.historyButton);
		tabButtons[1] = (PrognosisButton)findViewById(R.id.examineButton);
		tabButtons[2] = (PrognosisButton)findViewById(R.id.investigateButton);
		tabButtons[3] = (PrognosisButton)findViewById(R.id.manageButton);
		tabButtons[4] = (PrognosisButton)findViewById(R.id.finishButton);
		
		// Resize buttons if not a tablet
		if(!tablet) {
			LayoutHelper.ResizeButtons(tabButtons, getWindowManager().getDefaultDisplay());
		}

		// Tabs
		tabs = new View[4];
		tabs[0] = findViewById(R.id.historyTab);
		tabs[1] = findViewById(R.id.examineTab);
		tabs[2] = findViewById(R.id.investigateTab);
		tabs[3] = findViewById(R.id.manageTab);

		// Every button, including finish at index 4, routes through tabButtonClick by its view id.
		for(int k = 0;k<tabButtons.length;k++) {
			tabButtons[k].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabButtonClick(v.getId());
				}
			});
		}
		
		TextView topText = (TextView)findViewById(R.id.topText);
		topText.setText(manager.getName());

		if(tablet) {
			TextView specialtyText = (TextView)findViewById(R.id.specialtyText);
			if(specialtyText!=null) {
				specialtyText.setText(manager.getSpecialty());
			}
		}
		
		final TextView historyText = (TextView)findViewById(R.id.historyText);
		historyText.setMovementMethod(new ScrollingMovementMethod());
		final ImageView examineImage = (ImageView)findViewById(R.id.examineImage);

		try {
			historyText.setText(caseData.getString("history_text"));
			// The examination image is sized to the tab, and the tab's size is only known after
			// layout. The listener therefore waits for a layout pass, reads the size of
			// tabs[currentTab] as it is at that moment, and then removes itself so the bitmap is
			// built once.
			tabs[currentTab].getViewTreeObserver().addOnGlobalLayoutListener (
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							examineImage.setImageBitmap(manager.getExamineImage(tabs[currentTab].getMeasuredWidth(), tabs[currentTab].getMeasuredHeight()));
							tabs[currentTab].getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});
			
			// A restored array is taken as is, so its length must match the JSON array that the
			// rows below index into.
			if(savedInstanceState!=null && savedInstanceState.containsKey("investigationChoices")) {
				investigationChoices = savedInstanceState.getBooleanArray("investigationChoices");
			} else {
				// Initialize data to false
				investigationChoices = new boolean[caseData.getJSONArray("investigations").length()];
				for(int i=0;i<investigationChoices.length;i++) {
					investigationChoices[i] = false;
				}
			}
			
			TableLayout investigationsTable = (TableLayout)findViewById(R.id.investigationsTable);
			final JSONArray investigations = caseData.getJSONArray("investigations");
			for(int i=0;i<investigations.length();i++) {
				LayoutInflater inflater = LayoutInflater.from(this);
				TableRow row = (TableRow)inflater.inflate(R.layout.investigation_row, investigationsTable, false);

				TextView investigationName = (TextView)row.findViewById(R.id.investigationName);
				investigationName.setText(investigations.getJSONObject(i).getString("name"));

				final Button investigationButton = (Button)row.findViewById(R.id.performButton);
				
				// If this investigation has already been ordered
				final int index = i;
				// Restores an ordered investigation's button to its "results" look.
				if(investigationChoices[i]) {
					investigationButton.setText(R.string.results);
					investigationButton.setSelected(true);
				}
				investigationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The slot is marked before the dialog is built, and pressing the
							// button again reopens the results without changing the choice.
							investigationChoices[index] = true;
							showInvestigation(investigations.getJSONObject(index));
							investigationButton.setText(R.string.results);
							investigationButton.setSelected(true);
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				investigationsTable.addView(row);
			}

			TableLayout managementsTable = (TableLayout)findViewById(R.id.managementsTable);

			if(savedInstanceState!=null && savedInstanceState.containsKey("managementChoices")) {
				managementChoices = savedInstanceState.getBooleanArray("managementChoices");
			} else {
				// Initialize data to false
				managementChoices = new boolean[caseData.getJSONArray("management").length()];
				for(int i=0;i<managementChoices.length;i++) {
					managementChoices[i] = false;
				}
			}
			
			final JSONArray managements = caseData.getJSONArray("management");
			for(int i=0;i<managements.length();i++) {
				LayoutInflater inflater = LayoutInflater.from(this);
				TableRow row = (TableRow)inflater.inflate(R.layout.management_row, managementsTable, false);

				TextView managementName = (TextView)row.findViewById(R.id.managementName);
				managementName.setText(managements.getJSONObject(i).getString("name"));

				ToggleButton managementButton = (ToggleButton)row.findViewById(R.id.managementButton);
				// The checked state is set before the listener is attached, so restoring it does
				// not write back through onCheckedChanged.
				if(managementChoices[i]){
					managementButton.setChecked(true);
				} else {
					managementButton.setChecked(false);
				}
				
				final int index = i;
				managementButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						managementChoices[index] = isChecked;
					}
				});
				managementsTable.addView(row);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The saved value is a view id, not a tab index, because tabButtonClick matches buttons by
		// id.
		if(savedInstanceState!=null && savedInstanceState.containsKey("currentTab")) {
			tabButtonClick(savedInstanceState.getInt("currentTab"));
		} else {
			tabButtonClick(tabButtons[0].getId());
		}
	}

	/**
	 * Shows one investigation's result in a dialog, as text or as an image. optString gives ""
	 * when "image" is absent, so a missing or empty image shows the "text" field; any other value
	 * is loaded through CaseManager. If a JSON field is missing, the exception is logged and the
	 * dialog is still shown with whatever was set before the error.
	 */
	private void showInvestigation(JSONObject investigation) {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.investigation_results, (ViewGroup) findViewById(R.id.investigationDialogRoot));

		try {
			ImageView img = (ImageView)layout.findViewById(R.id.investigationResultImage);
			TextView t = (TextView)layout.findViewById(R.id.investigationResultText);
			Button button = (Button)layout.findViewById(R.id.closeButton);

			if(investigation.optString("image").equals("")) {
				t.setText(investigation.getString("text"));
				t.setVisibility(View.VISIBLE);
				img.setVisibility(View.GONE);
			} else {
				t.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				img.setImageBitmap(manager.getInvestigationImage(investigation.getString("image")));
			}
			dialog.setTitle(investigation.getString("name"));

			// if button is clicked, close the custom dialog
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Finish opens a Yes/No confirmation, and only Yes leads to showResults. Any other id is
	 * matched against the first four buttons: the match is selected, its tab is shown and its
	 * index becomes currentTab, while the others are hidden. An id that matches none hides all
	 * four tabs and leaves currentTab unchanged.
	 */
	private void tabButtonClick(int buttonID) {
		if(buttonID == R.id.finishButton) {
			new AlertDialog.Builder(this).setMessage(getString(R.string.finish_text))
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showResults();
				}
			}).setNegativeButton("No", null).show();
		} else { 
			// length-1 leaves out the finish button, which has no entry in tabs.
			for(int k=0;k<tabButtons.length-1;k++) {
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
	}

	/**
	 * Results reads these three extras under the same keys. setResult comes before finish so the
	 * caller receives CASE_FINISHED.
	 */
	private void showResults() {
		Intent intent = new Intent(this, Results.class);
		intent.putExtra("filename", filename);
		intent.putExtra("investigationChoices", investigationChoices);
		intent.putExtra("managementChoices", managementChoices);
		startActivity(intent);
		setResult(CASE_FINISHED);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBooleanArray("investigationChoices", investigationChoices);
		outState.putBooleanArray("managementChoices", managementChoices);
		// Stores the button's view id so that onCreate can pass it straight back to
		// tabButtonClick.
		outState.putInt("currentTab", tabButtons[currentTab].getId());
	}
}
