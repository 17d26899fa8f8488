/*
 * Shows the signed-in user's profile and a list of synced apps, handles Facebook or Google Plus
 * sign-in, and edits a stored user profile of type, specialty and email. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reacts to app-list loaded,
 * app-list error and sync-status messages by switching loading views and refreshing the adapter.
 * refreshUI chooses between login buttons and the profile from ResultsSyncHelper's authentication
 * state. It runs at creation and after each login callback. The login service is kept across
 * recreation by name through the instance state, the same way AddComment does it. toggleSettings
 * swaps the settings panel and the apps panel, and saving the settings also swaps back.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrerix.helper.ResultsSyncHelper;
import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.adapter.SyncedAppsAdapter;
import com.norrerix.helper.ui.HTTPImageView;
import com.norrerix.helper.ui.LayoutHelper;
import com.norrerix.singlesignon.SingleSignOn;
import com.norrerix.singlesignon.SingleSignOnDelegate;
import com.norrerix.singlesignon.SingleSignOnService;
import com.norrerix.singlesignon.SingleSignOnServiceFacebook;
import com.norrerix.singlesignon.SingleSignOnServiceGooglePlus;

import org.json.JSONObject;

public class CaseLog extends Activity implements SingleSignOnDelegate {

	/**
	 * Holds the service chosen by a login button, or the one rebuilt or looked up in onCreate;
	 * onActivityResult and onSaveInstanceState both use it.
	 */
	private SingleSignOnService service;
	/**
	 * Backs the synced apps list; the receiver calls notifyDataSetChanged on it when the list
	 * loads or the sync status changes.
	 */
	private SyncedAppsAdapter appsAdapter;
	
	private Spinner userSpecialtySpinner;
	private Spinner userTypesSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!LayoutHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_case_log);
		
		TextView helpText = (TextView) findViewById(R.id.helpText);
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Register to receive sync status messages.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ResultsSyncHelper.SYNCING_STATUS_CHANGED_NOTIFICATION);
		filter.addAction("sync-apps-loaded");
		filter.addAction("sync-apps-loading-error");
		// These three actions are the only ones mMessageReceiver tells apart; onDestroy removes
		// the registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
		
		try {			
			appsAdapter = new SyncedAppsAdapter();
			
			ListView appsList = (ListView) findViewById(R.id.syncedAppsList);
			appsList.setAdapter(appsAdapter);
			appsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each list item is a JSONObject whose "appcode" is compared with this app's
					// own code and whose "android_class" is used as the package name.
					JSONObject app = (JSONObject) parent.getItemAtPosition(position);
						
					// Don't bother launching the same app
					if (!app.optString("appcode").equals(CaseLog.this.getString(R.string.app_code))) {
						try {
							// getLaunchIntentForPackage returns null for a package that is not
							// installed. Any exception from launching falls through to opening the
							// Play Store page for the same package name.
							Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(app.getString("android_class"));
							startActivity(LaunchIntent);
						} catch (Exception ex) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.optString("android_class"))));
						}
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		ImageButton facebookButton = (ImageButton) findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loginFacebook();
			}
		});

		ImageButton googleButton = (ImageButton) findViewById(R.id.googleButton);
		googleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loginGooglePlus();
			}
		});
		
		ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleSettings();
			}
		});
		
		Button termsButton = (Button) findViewById(R.id.termsButton);
		termsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))));
			}
		});
		
		// A sign-in started before the screen was recreated gets its service back for the result;
		// otherwise the last service is restored.
		service = savedInstanceState != null && savedInstanceState.getString("service") != null
				? SingleSignOn.getSharedInstace().startLogin(this, savedInstanceState.getString("service"))
				: SingleSignOn.getSharedInstace().getLoginService(this);

		// refreshUI needs the login state as it stands at creation, and it runs again after each
		// login callback.
		refreshUI();
		
		// Both spinners take their entries from resource arrays, so a saved type or specialty is
		// found again by getPosition only if its text equals an entry.
		ArrayAdapter<CharSequence> userTypes = ArrayAdapter.createFromResource(this, R.array.userTypes, R.layout.spinner_layout);
		userTypesSpinner = (Spinner) findViewById(R.id.userType);
		userTypesSpinner.setAdapter(userTypes);
	    
		ArrayAdapter<CharSequence> userSpecialty = ArrayAdapter.createFromResource(this, R.array.userSpecialty, R.layout.spinner_layout);
		userSpecialtySpinner = (Spinner) findViewById(R.id.userSpecialty);
	    userSpecialtySpinner.setAdapter(userSpecialty);
	    
	    // Load the settings if they exist
	    EditText email = (EditText) findViewById(R.id.userEmail);
	    SettingsHelper settingsHelper = SettingsHelper.getSharedInstace();
	    
	    // Saved values are loaded only once a profile has been stored; otherwise the spinners keep
	    // their first entries and the email stays empty.
	    if (settingsHelper.isSettingsSaved()) {
	    	userTypesSpinner.setSelection(userTypes.getPosition(settingsHelper.getUserType()));
	    	userSpecialtySpinner.setSelection(userSpecialty.getPosition(settingsHelper.getUserSpecialty()));
	    	email.setText(settingsHelper.getEmail());
	    }
	    
	    Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveSettings();
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton. setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	toggleSettings();
            }
        });
	}
	
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
        	// A loaded list hides both the loading and error views before refreshing the adapter,
        	// while a load error hides loading and shows the error view instead.
        	if (intent.getAction().equals("sync-apps-loaded")) {
        		View appsLoadingView = findViewById(R.id.appsLoadingView);
        		View appsLoadingErrorView = findViewById(R.id.appsLoadingErrorView);
        		
        		appsLoadingView.setVisibility(View.GONE);
        		appsLoadingErrorView.setVisibility(View.GONE);
        		
	    		appsAdapter.notifyDataSetChanged();
        	} else if (intent.getAction().equals(ResultsSyncHelper.SYNCING_STATUS_CHANGED_NOTIFICATION)) {
	    		appsAdapter.notifyDataSetChanged();
        	} else if (intent.getAction().equals("sync-apps-loading-error")) {
        		// Something happened when trying to load the list of apps
        		View appsLoadingView = findViewById(R.id.appsLoadingView);
        		View appsLoadingErrorView=  findViewById(R.id.appsLoadingErrorView);
        		
        		appsLoadingView.setVisibility(View.GONE);
        		appsLoadingErrorView.setVisibility(View.VISIBLE);
        	}
        }
    };
	
	protected void onDestroy() {
		// Unregistering here pairs with onCreate; a receiver left registered would keep running
		// against this destroyed activity's views.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	};
	
	/**
	 * Stores the spinners' selected texts and the typed email as the profile, then swaps back to
	 * the apps panel.
	 */
	public void saveSettings() {
	    EditText email = (EditText) findViewById(R.id.userEmail);
	    String userType = userTypesSpinner.getSelectedItem().toString();
	    String userSpecialty = userSpecialtySpinner.getSelectedItem().toString();
	    
	    SettingsHelper.getSharedInstace().setUserProfile(userType, userSpecialty, email.getText().toString());
	    toggleSettings();
	}
	
	/**
	 * The choice depends only on whether the settings view is GONE: when it is, settings are shown
	 * and apps hidden, and any other visibility state shows apps again.
	 */
	private void toggleSettings() {
		View settingsView = findViewById(R.id.settingsView);
		View appsView = findViewById(R.id.appsView);
		
		if (settingsView.getVisibility() == View.GONE) {
			appsView.setVisibility(View.GONE);
			settingsView.setVisibility(View.VISIBLE);
		} else {
			appsView.setVisibility(View.VISIBLE);
			settingsView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The profile panel replaces the help text and login buttons when signed in. The name falls
	 * back to "Sync Error" when the normalized user has no "name", and the image is loaded from
	 * its "profile_image" URL.
	 */
	private void refreshUI() {
		TextView helpText = (TextView) findViewById(R.id.helpText);
		View loginView = findViewById(R.id.loginButtons);
		View profileView = findViewById(R.id.userProfile);
		
		if (ResultsSyncHelper.getSharedInstace().isAuthenticated()) {
			helpText.setVisibility(View.GONE);
			loginView.setVisibility(View.GONE);
			profileView.setVisibility(View.VISIBLE);
			
			JSONObject userInfo = ResultsSyncHelper.getSharedInstace().getNormalizedUser();
			TextView userName = (TextView) findViewById(R.id.userName);
			userName.setText(userInfo.optString("name", "Sync Error"));
			
			HTTPImageView userImage = (HTTPImageView) findViewById(R.id.userImage);
			userImage.loadHTTPImage(userInfo.optString("profile_image"));
		} else {
			helpText.setVisibility(View.VISIBLE);
			loginView.setVisibility(View.VISIBLE);
			profileView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Same pattern as AddComment: service is set by a login button or restored in onCreate, so
		// an activity result arriving before either would hit a null service.
		service.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the service's name under "service"; onCreate checks that key for null before
		// restarting the login with it.
		outState.putString("service", SingleSignOn.getName(service));
	}

	private void loginFacebook() {
		service = SingleSignOn.getSharedInstace().startLogin(this, SingleSignOnServiceFacebook.getName());
		// startLogin picks the Facebook service and startAuthentication starts its flow; progress
		// and results come back through this activity's delegate methods.
		service.startAuthentication();
	}

	private void loginGooglePlus() {
		service = SingleSignOn.getSharedInstace().startLogin(this, SingleSignOnServiceGooglePlus.getName());
		service.startAuthentication();
	}

	public void authenticationStarted() {
		// Shows the login spinner until loginFailed or userLoggedIn hides it again.
		View loadingView = findViewById(R.id.loginLoadingView);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * After hiding the spinner, refreshUI rebuilds the login area from whatever authentication
	 * state the sync helper now reports.
	 */
	public void loginFailed() {
		View loadingView = findViewById(R.id.loginLoadingView);
		loadingView.setVisibility(View.GONE);
		refreshUI();
	}

	/**
	 * refreshUI at the end does not wait for the background sync, so the profile shows as soon as
	 * the login completes while results are still loading.
	 */
	public void userLoggedIn(JSONObject authInfo, JSONObject normalizedUser, JSONObject rawUser) {
		View loadingView = findViewById(R.id.loginLoadingView);
		loadingView.setVisibility(View.GONE);
		

		// Get results right away when logging in
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
		             ResultsSyncHelper.getSharedInstace().syncResults(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        }).start();
		
		refreshUI();
	}
}
