/*
 * Runs the app's home screen. onCreate wires the navigation buttons, builds one checkbox-style
 * button per available language, and starts three background threads: one detects the country, one
 * fetches the other-apps and messages lists, and one syncs settings and results. Each fetched list
 * is handed back to the UI thread through runOnUiThread, to loadOtherApps or loadMessages. Read
 * state for messages is kept in the "messages" SharedPreferences file: loadMessages reads it to
 * size the badge, and the messages button click writes it. Tapping a message row goes through
 * runAction, which picks an email, link or survey action.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.helper.CasesListManager;
import com.norrerix.helper.FirstTimeRunHelper;
import com.norrerix.helper.GCMHelper;
import com.norrerix.helper.NetworkHelper;
import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.Utils;
import com.norrerix.helper.analytics.PrognosisAnalytics;
import com.norrerix.helper.ui.BadgeButton;
import com.norrerix.helper.ui.HTTPImageView;
import com.norrerix.helper.ui.LayoutHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard extends Activity {
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day. This is the cache interval passed with the
	 * other-apps URL.
	 */
	private static final long OTHER_APPS_CHECK_INTERVAL = 24*60*60*1000;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour. The same interval is used by the background fetch and
	 * by the fetch on button click.
	 */
	private static final long MESSAGES_CHECK_INTERVAL = 60*60*1000;
	
	/**
	 * Each button's selected state is the pending choice for the language at the same index in
	 * languageCodes. It is written to settings only when Save is pressed.
	 */
	private Button[] languageButtons;
	private String[] languageCodes;
	private SettingsHelper settingsHelper;
	private SharedPreferences messagesPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only phones are locked to portrait; tablets keep whatever orientation the system gives.
		boolean istablet = LayoutHelper.isTablet(this);
		if(!istablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_dashboard);	
		
		FirstTimeRunHelper firstTime = new FirstTimeRunHelper(this);
		
		try{
			firstTime.checkFirstTime();
		}catch(Exception e){
			e.printStackTrace();
			// On failure the error is shown and finish() is requested, but the rest of onCreate
			// still runs.
			Utils.showError(this, getString(R.string.first_time_error), e);
			finish();
		}
		
		PrognosisAnalytics.trackAppStart();
		
		Button casesButton = (Button)findViewById(R.id.casesButton);
		casesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCases();
			}
		});
		
		Button profileButton = (Button)findViewById(R.id.profileButton);
		profileButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});
		
		// Created once here and captured by the invite listener, so each tap reads the current
		// case count at click time.
		final CasesListManager casesListManager = new CasesListManager(this);
		Button inviteButton = (Button)findViewById(R.id.inviteButton);
		inviteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				firstTime.inviteFriends(getString(R.string.app_name), casesListManager.getCasesCount());				
			}
		});
		
		final LinearLayout languagesView = (LinearLayout)findViewById(R.id.languagesView);
		LinearLayout languagesList = (LinearLayout)findViewById(R.id.languagesList);
		settingsHelper = new SettingsHelper(this);
		
		// Country detection runs off the UI thread, and nothing here waits for it to finish.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				settingsHelper.detectCountry();
			}
		}).start();
		
		String[] availableLanguages = getResources().getStringArray(R.array.availableLanguages);
		// Matched to availableLanguages by index, so this array needs at least as many entries as
		// availableLanguages.
		languageCodes = getResources().getStringArray(R.array.languageCodes);
		languageButtons = new Button[availableLanguages.length];
		
		// One LayoutParams instance is shared by every language button. Its bottom margin is
		// copied from the list container's own margin, so the spacing matches.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = ((LinearLayout.LayoutParams)languagesList.getLayoutParams()).bottomMargin;
		
		for(int i=0; i<availableLanguages.length; i++){
			Button langButton = new Button(this);
			langButton.setText(availableLanguages[i]);			
			langButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			langButton.setLayoutParams(params);
			
			langButton.setBackgroundColor(Color.WHITE);
			// The initial checkbox state comes from saved settings. After that, the view's
			// selected flag holds the state until Save.
			if(settingsHelper.isLanguageEnabled(languageCodes[i])){
				langButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_on_background, 0);
				langButton.setSelected(true);
			}
			else{
				langButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_off_background, 0);
				langButton.setSelected(false);
			}
			langButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Button b = (Button)v;
					// Toggles only the button's selected flag and icon. Nothing is persisted here.
					if(b.isSelected()){
						b.setSelected(false);
						b.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_off_background, 0);
					}
					else{
						b.setSelected(true);
						b.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.checkbox_on_background, 0);
					}
				}
			});
			languageButtons[i] = langButton;
			languagesList.addView(langButton);
		}
		
		Button languagesButton = (Button)findViewById(R.id.languagesButton);
		languagesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				languagesView.setVisibility(View.VISIBLE);
			}
		});
		
		Button languagesSaveButton = (Button)findViewById(R.id.saveButton);
		languagesSaveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean ok = false;
				int i;
				// Looks for at least one selected language. For example, if all three of three
				// buttons are unchecked, ok stays false and the error dialog is shown instead.
				for(i = 0; i < languageButtons.length; i++){
					if(languageButtons[i].isSelected()){
						ok = true;
						break;
					}
				}
				if(ok){
					for(i = 0; i < languageButtons.length; i++){
						// Every language is written, checked or not, so clearing a box disables
						// that language. The panel closes only after this.
						settingsHelper.setLanguageStatus(languageCodes[i], languageButtons[i].isSelected());
					}
					languagesView.setVisibility(View.GONE);
				}
				else{
					// With no language selected, nothing is saved and the languages panel stays
					// open.
					new AlertDialog.Builder(Dashboard.this)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.no_languages_selected_error))
					.setPositiveButton(getString(R.string.ok),null).show();
				}
			}
		});
		
		// Holds one boolean per message under the key "message_read_" plus the message id. Only
		// whether the key exists matters when counting unread messages.
		messagesPrefs = getSharedPreferences("messages", MODE_PRIVATE);		
		final LinearLayout messagesView = (LinearLayout)findViewById(R.id.messagesView);
		final BadgeButton messagesButton = (BadgeButton)findViewById(R.id.messagesButton);
		// Starts at zero; the real count is set by loadMessages once the background fetch returns.
		messagesButton.setBadgeNumber(0);
		messagesButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messagesView.setVisibility(View.VISIBLE);
				try{
					NetworkHelper networkHelper = new NetworkHelper();
					// Runs the same cached request as the background thread, with one extra
					// boolean flag. The result is used only to mark the returned ids as read.
					JSONArray messages = networkHelper.cachedApiJSONArray(
							getString(R.string.messages_url)+"?user_id="+SettingsHelper.getSharedInstace().getUserID(),
							MESSAGES_CHECK_INTERVAL, true, true);
					
					// Mark every listed message as read
					Editor ed = messagesPrefs.edit();
					for(int i = 0; i < messages.length(); i++) {
						JSONObject message = messages.getJSONObject(i);
						String read_key = "message_read_"+message.getString("id");
						ed.putBoolean(read_key, true);
					}
					// The badge is cleared only after the commit. Any exception leaves both the
					// stored keys and the badge unchanged.
					ed.commit();
					messagesButton.setBadgeNumber(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		Button messageCloseButton = (Button)findViewById(R.id.closeButton);
		messageCloseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messagesView.setVisibility(View.GONE);				
			}
		});
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				NetworkHelper networkHelper = new NetworkHelper(getString(R.string.app_code));
				final JSONArray otherApps;
				try {
					otherApps = networkHelper.cachedApiJSONArray(getString(R.string.other_apps_url), OTHER_APPS_CHECK_INTERVAL, true);
					// The result is posted to the UI thread because loadOtherApps changes views.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadOtherApps(otherApps);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// In its own try block, so a failed other-apps fetch does not stop the messages
				// fetch.
				try {
					final JSONArray messages = networkHelper.cachedApiJSONArray(
							getString(R.string.messages_url)+"?user_id="+SettingsHelper.getSharedInstace().getUserID(),
							MESSAGES_CHECK_INTERVAL, true);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadMessages(messages);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		GCMHelper gcm = new GCMHelper(this)	;
		gcm.registerNotifications();
		
		// syncResults runs only if syncData returns without throwing, since both share one try
		// block.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SettingsHelper.getSharedInstace().syncData();
					ResultsSyncHelper.getSharedInstace().syncResults(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void showCases() {
		Intent intent = new Intent(this, MainMenu.class);
		startActivity(intent);
	}
	
	private void showSettings() {
		// Opens CaseLog from the profile button.
		Intent intent = new Intent(this, CaseLog.class);
		startActivity(intent);
	}
	
	private void loadMessages(JSONArray messages) {
		try {
			LinearLayout messagesList = (LinearLayout)findViewById(R.id.messagesList);
			// Clears earlier rows so a repeated call rebuilds the list instead of appending to it.
			messagesList.removeAllViews();
			
			int new_count = 0;
			for(int i = 0; i < messages.length(); i++) {
				final JSONObject message = messages.getJSONObject(i);
				
				String read_key = "message_read_"+message.getString("id");
				// Counts messages whose read key is absent. For example, with 3 messages where one
				// id was marked read earlier, new_count is 2 and the badge shows 2.
				if(!messagesPrefs.contains(read_key))
					new_count++;
				
				View message_row = LayoutInflater.from(this).inflate(R.layout.message_row, messagesList, false);
				TextView messageText = (TextView)message_row.findViewById(R.id.messageText);
				messageText.setText(message.getString("message"));				
				
				// The listener keeps a reference to the whole message object, which runAction
				// reads for its "action" and "id".
				message_row.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						runAction(message);
					}
				});
				
				messagesList.addView(message_row);
			}
			
			BadgeButton messagesButton = (BadgeButton)findViewById(R.id.messagesButton);
			messagesButton.setBadgeNumber(new_count);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void runAction(final JSONObject data) {
		try {
			JSONObject action = data.getJSONObject("action");
			// Only "email", "link" and "survey" are handled. Any other type does nothing, and a
			// missing "action" or "type" is caught below and printed.
			String type = action.getString("type");
			
			if(type.equals("email")) {
				// Missing email fields become empty strings, so the chooser still opens with blank
				// values.
				String subject = action.optString("subject", "");
				String email = action.optString("email", "");
				String text = action.optString("text", "");
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(emailIntent, getString(R.string.email)));
				
			} else if(type.equals("link")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getString("link"))));
				
			} else if(type.equals("survey")) {				
				final JSONArray values = action.getJSONArray("values");
				// The dialog items are the survey's "values", shown in their given order. The
				// tapped index maps back to the same entry.
				CharSequence[] items = new CharSequence[values.length()]; 
				for(int i = 0; i < values.length(); i++)
					items[i] = values.getString(i);									
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(action.getString("message"));
				builder.setItems(items, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, final int item) {
						try {
							final String selectedOption = values.getString(item);
							// The survey id sent is the enclosing message's "id", not a field of
							// the action.
							final String surveyID = data.getString("id");
							final String userID = SettingsHelper.getSharedInstace().getUserID();
							// The answer is sent on a background thread and the response is
							// ignored. Failures are only printed.
							new Thread(new Runnable() {								
								@Override
								public void run() {
									NetworkHelper networkHelper = new NetworkHelper(getString(R.string.app_code));
									try {									
										// Each query value is URL-encoded as UTF-8, so spaces or
										// '&' in an option cannot break the parameters.
										String survey_url = getString(R.string.survey_url) + 
												"?value="+URLEncoder.encode(selectedOption, "UTF-8")+
												"&survey_id="+URLEncoder.encode(surveyID, "UTF-8")+
												"&user_id="+URLEncoder.encode(userID, "UTF-8");
										networkHelper.apiJSONObject(survey_url);								
									} catch (Exception e) {
										e.printStackTrace();
									}									
								}
							}).start();				
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadOtherApps(JSONArray nonSortedApps) {
		try{
			// The loading indicator is hidden before parsing, so it disappears even if the list
			// then fails to build.
			findViewById(R.id.otherAppsLoadingProgress).setVisibility(View.GONE);
			ColorMatrix matrix = new ColorMatrix();
			// Saturation 0 turns colors to grayscale. This filter marks apps that are not
			// installed.
			matrix.setSaturation(0);

			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

			LinearLayout otherAppsList = (LinearLayout)findViewById(R.id.otherAppsList);
			otherAppsList.removeAllViews();
			ArrayList<JSONObject> otherApps = new ArrayList<JSONObject>();

			// Apps that are not installed yet are listed first
			for(int i = 0; i < nonSortedApps.length(); i++){
				JSONObject app = nonSortedApps.getJSONObject(i);
				final String androidClass = app.optString("android_class","");
				// Entries with no android_class are dropped here. Because not-installed apps are
				// prepended, their order is reversed: input A (installed), B, C (both not
				// installed) gives [A], then [B, A], then [C, B, A].
				if(!androidClass.equals("")){
					if(Utils.isAppInstalled(androidClass)){
						otherApps.add(app);
					}
					else{
						otherApps.add(0, app);
					}
				}
			}

			for(int i = 0; i < otherApps.size(); i++){
				JSONObject app = otherApps.get(i);

				final String androidClass = app.optString("android_class","");
				if(!androidClass.equals("")){					
					LayoutInflater factory = LayoutInflater.from(this);
					final View other_apps_view = factory.inflate(R.layout.other_apps_app_view, otherAppsList, false);
					
					TextView appName = (TextView)other_apps_view.findViewById(R.id.appName);
					appName.setText(app.getString("name"));
					
					HTTPImageView appImage = (HTTPImageView)other_apps_view.findViewById(R.id.appImage);
					appImage.loadHTTPImage(app.getString("large_icon"));

					if(!Utils.isAppInstalled(androidClass)){
						appImage.setColorFilter(filter);
					}

					OnClickListener appClicked = new OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								// Launches the installed app. If launching throws, the catch opens
								// that package's store details page instead.
								Intent LaunchIntent = (getPackageManager()).getLaunchIntentForPackage( androidClass );
								startActivity(LaunchIntent);
							}
							catch(Exception e1){
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+androidClass)));
							}
						}
					};
					other_apps_view.setOnClickListener(appClicked);
					appImage.setOnClickListener(appClicked);
					appName.setOnClickListener(appClicked);
					otherAppsList.addView(other_apps_view);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
