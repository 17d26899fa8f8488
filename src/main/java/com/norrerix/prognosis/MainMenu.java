/*
 * Lists cases under five filter tabs and opens or downloads a case when it is tapped. The current
 * filter is identified by a tab button's view id. tabButtonClick turns that id into the currentTab
 * index and passes the id to the adapter, and the id is what gets saved and restored across
 * recreation. Work off the UI thread, such as checking for new cases and downloading, updates
 * casesListManager and then calls notifyDataChanges. That method posts notifyDataSetChanged to the
 * UI thread. Search and view intents are matched to a list position in handleIntent, which then
 * scrolls there on the all-cases tab.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norrerix.helper.CaseDownloader;
import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.helper.adapter.MainMenuAdapter;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.helper.ui.LayoutHelper;
import com.norrerix.helper.ui.PrognosisButton;

import java.util.Calendar;

import org.json.JSONObject;

public class MainMenu extends Activity{
	/**
	 * 60*60*1000 = 3,600,000 ms. At most one new-case check starts per hour for each activity
	 * instance.
	 */
	private static final long NEW_CASES_CHECK_INTERVAL = 60*60*1000;
	private static final int PLAY_CASE_RESULT = 0;

	private MainMenuAdapter caseAdapter;
	private FirstTimeRunHelper firstTime;
	private CasesListManager casesListManager;
	private CaseDownloader caseDownloader;

	private PrognosisButton[] tabButtons;
	/**
	 * Zero means the first onResume always starts a check, because the current time minus 0 is far
	 * above the interval.
	 */
	private long last_checked_time = 0;

	/**
	 * Index into tabButtons, set only by tabButtonClick.
	 */
	private int currentTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		boolean isTablet = LayoutHelper.isTablet(this);

		if(isTablet)
			setContentView(R.layout.tablet_activity_main_menu);
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_main_menu);			
		}

		ImageButton searchButton = (ImageButton)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		
		firstTime = new FirstTimeRunHelper(this);

		casesListManager = new CasesListManager(this);
		caseDownloader = new CaseDownloader(this);

		tabButtons = new PrognosisButton[5];
		tabButtons[0] = (PrognosisButton)findViewById(R.id.allCasesButton);
		tabButtons[1] = (PrognosisButton)findViewById(R.id.medicineButton);
		tabButtons[2] = (PrognosisButton)findViewById(R.id.surgeryButton);
		tabButtons[3] = (PrognosisButton)findViewById(R.id.gynButton);
		tabButtons[4] = (PrognosisButton)findViewById(R.id.pediatricsButton);

		// Unless show_tabs is exactly "YES", tablets keep only the all-cases tab visible and
		// phones hide the whole tab row. Either way, the all-cases tab is selected below.
		if(!getString(R.string.show_tabs).equals("YES")) {
			if(isTablet) {				
				for (int i = 1; i < tabButtons.length; i++)
					tabButtons[i].setVisibility(View.GONE);
			}
			else {
				LinearLayout tabButtonsLayout = (LinearLayout)findViewById(R.id.tabButtons);
				tabButtonsLayout.setVisibility(View.GONE);
			}			
		}		

		if(!isTablet)
			LayoutHelper.ResizeButtons(tabButtons, getWindowManager().getDefaultDisplay());

		for(int i=0;i<tabButtons.length;i++)	{
			tabButtons[i].setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					tabButtonClick(v.getId());
				}
			});
		}

		final ListView casesList = (ListView)findViewById(R.id.casesList);
		caseAdapter = new MainMenuAdapter(casesListManager,this);

		casesList.setAdapter(caseAdapter);
		casesList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				JSONObject itemAtPosition = (JSONObject)adapter.getItemAtPosition(position);
				try{
					String filename = itemAtPosition.getString("filename");
					if(casesListManager.isDownloaded(filename)){
						playCase(filename);
					}
					else{
						downloadCase(filename);
					}	
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		// Clears the image of a row moving to the scrap heap, so a recycled row does not show the
		// previous case's picture.
		casesList.setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				ImageView caseImage = (ImageView)view.findViewById(R.id.caseImage);
				caseImage.setImageDrawable(null);
			}
		});

		// The saved value is a button id, so it is passed straight to tabButtonClick.
		if(savedInstanceState != null && savedInstanceState.containsKey("currentTab")){
			tabButtonClick(savedInstanceState.getInt("currentTab"));
		}
		else{
			tabButtonClick(tabButtons[0].getId());
		}
		
		// Also handles the launch intent, so a search or view intent that started the activity
		// scrolls to its match.
		handleIntent(getIntent());

	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls return the new one.
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		firstTime.checkInviteFriends(casesListManager);
		firstTime.checkRateApp(casesListManager);
		firstTime.checkSettings(casesListManager);
		long current_time = Calendar.getInstance().getTime().getTime();

		// The timestamp is updated before the thread starts, so another resume within the hour
		// does not start a second check.
		if(current_time - last_checked_time > NEW_CASES_CHECK_INTERVAL){
			last_checked_time = current_time;
			new Thread(new Runnable() {							
				@Override
				public void run() {
					System.out.println("checking for new cases");
					boolean downloaded = caseDownloader.checkNewCases();
					if(downloaded){
						// The list is refreshed only when new cases were downloaded. The progress
						// bar is hidden and modifications are checked in either case.
						casesListManager.refreshCases();						
						notifyDataChanges();
					}
					hideCheckingProgress();
					caseDownloader.checkCaseModifications();
				}
			}).start();

		}
	}
	
	private void handleIntent(Intent intent) {
		// Stays -1 when the intent is neither a search nor a view, or when nothing matches. In
		// that case the tab and scroll stay as they are.
		int position = -1;
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			position = caseAdapter.searchCase(query);
		} else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			position = caseAdapter.searchCaseByFilename(intent.getDataString());
		} 
		
		if(position != -1) {
			// Switches to the all-cases filter before scrolling, and the scroll is posted so it
			// runs after the list has handled that change.
			tabButtonClick(tabButtons[0].getId());
			final ListView casesList = (ListView)findViewById(R.id.casesList);
			final int pos = position;
			casesList.post(new Runnable() {
				
				@Override
				public void run() {
					casesList.smoothScrollToPosition(pos);									
				}
			});
		}
	}

	private void tabButtonClick(int buttonID){
		for(int k=0; k < tabButtons.length; k++){
			if(tabButtons[k].getId() == buttonID){
				tabButtons[k].setSelected(true);
				currentTab = k;
			} else{
				tabButtons[k].setSelected(false);
			}
		}
		// The adapter is given the button id, not the index.
		caseAdapter.setCasesFilter(buttonID);
	}
	
	private void playCase(String filename){
		try{
			Intent intent = new Intent(this, PlayCase.class);
			intent.putExtra("filename", filename);
			// Request code 0 lets onActivityResult tell this result apart from others.
			startActivityForResult(intent,PLAY_CASE_RESULT);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {				
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PLAY_CASE_RESULT){
			// CASE_FINISHED from PlayCase means case data changed, so the list is redrawn.
			if (resultCode == PlayCase.CASE_FINISHED){
				notifyDataChanges();
			}
		} 
	}

	private void downloadCase(final String filename){
		// Each download gets its own CaseDownloader, separate from the field used by the new-case
		// check.
		final CaseDownloader caseDownloader = new CaseDownloader(this);
		new Thread(new Runnable() {							
			@Override
			public void run() {
				// Marks the case as downloading and redraws first, so the row shows its state
				// while the download runs.
				casesListManager.setDownloading(filename, true);
				notifyDataChanges();

				boolean downloaded = caseDownloader.downloadCase(filename);
				if(downloaded){
					casesListManager.setDownloaded(filename);
					PrognosisAnalytics.trackDownload(filename);
				}
				else{
					PrognosisAnalytics.trackDownloadError(filename);
					showDownloadingError();
				}

				// The flag is cleared on both success and failure, so a failed case can be tapped
				// again.
				casesListManager.setDownloading(filename, false);
				notifyDataChanges();									
			}
		}).start();	
	}

	private void showDownloadingError(){
		runOnUiThread(new Runnable() {							
			@Override
			public void run() {
				new AlertDialog.Builder(MainMenu.this)
				.setTitle(getString(R.string.error))
				.setMessage(getString(R.string.download_erorr))
				.setPositiveButton(getString(R.string.ok),null).show();						
			}
		});	
	}

	private void hideCheckingProgress(){
		// The view is looked up on the calling thread and only its visibility change is posted to
		// the UI thread.
		final ProgressBar checkingProgress = (ProgressBar)findViewById(R.id.checkingProgress);
		runOnUiThread(new Runnable() {							
			@Override
			public void run() {
				checkingProgress.setVisibility(View.GONE);
			}
		});	
	}

	private void notifyDataChanges(){
		runOnUiThread(new Runnable() {							
			@Override
			public void run() {
				// Must run on the UI thread, since callers include background download and check
				// threads.
				caseAdapter.notifyDataSetChanged();						
			}
		});	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the button id, not the index, to match what tabButtonClick expects on restore.
		outState.putInt("currentTab", tabButtons[currentTab].getId());
	}
}
