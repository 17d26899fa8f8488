/*
 * Lets the user pick a user type and a specialty from two spinners filled from string-array
 * resources, enter an email, and store all three. The form is pre-filled from values saved
 * earlier. onCreate builds the form and wires two buttons. Save reads the current selections and
 * the email text, hands them to the shared SettingsHelper instance and closes the screen. The
 * other button opens the terms address with an ACTION_VIEW intent. Phones are locked to portrait,
 * while tablets keep free rotation.
 */
package com.norrerix.prognosis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norrerix.helper.SettingsHelper;
import com.norrerix.helper.ui.LayoutHelper;

public class Settings extends Activity {
	private Spinner userTypesSpinner;
	private Spinner userSpecialtySpinner;	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LayoutHelper.isTablet(this))
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings);

		ArrayAdapter<CharSequence> userTypes = ArrayAdapter.createFromResource(this,
		        R.array.userTypes, R.layout.spinner_layout);
		userTypesSpinner = (Spinner) findViewById(R.id.userType);
		userTypesSpinner.setAdapter(userTypes);

		ArrayAdapter<CharSequence> userSpecialty = ArrayAdapter.createFromResource(this,
		        R.array.userSpecialty, R.layout.spinner_layout);
		userSpecialtySpinner = (Spinner) findViewById(R.id.userSpecialty);
		userSpecialtySpinner.setAdapter(userSpecialty);
		EditText email = (EditText) findViewById(R.id.userEmail);

		SettingsHelper settingsHelper = new SettingsHelper(this);
		if (settingsHelper.isSettingsSaved()) {
			// Saved values are matched back to spinner positions by their display text, so a saved
			// value is found only if it equals an entry of the string array exactly.
			userTypesSpinner.setSelection(userTypes.getPosition(settingsHelper.getUserType()));
			userSpecialtySpinner.setSelection(userSpecialty.getPosition(settingsHelper.getUserSpecialty()));
			email.setText(settingsHelper.getEmail());
		}

		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				
			}
		});
		
		Button disclaimerButton = (Button)findViewById(R.id.disclaimerButton);
		disclaimerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url))));	
			}
		});
	}
	
	/**
	 * Stores the spinners' display strings, not their positions, together with the email exactly
	 * as typed. finish runs only after the values have been handed to SettingsHelper, so closing
	 * the screen never comes before the save.
	 */
	private void saveSettings() {
		EditText email = (EditText) findViewById(R.id.userEmail);
		String userType = userTypesSpinner.getSelectedItem().toString();
		String userSpecialty = userSpecialtySpinner.getSelectedItem().toString();
		SettingsHelper.getSharedInstace().setUserProfile(userType, userSpecialty, email.getText().toString());
		
		this.finish();
	}
}
