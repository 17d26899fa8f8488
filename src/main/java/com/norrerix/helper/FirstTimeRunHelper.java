/*
 * Runs start-up housekeeping and the periodic prompts driven by how many cases the user has
 * played. checkFirstTime must run before the private copy helpers because it creates the
 * FileHelper they use; it migrates old preference stores and files, handles version changes, seeds
 * language flags, puts the cases file and images in place and stamps the first modification-check
 * time. The three check methods show an AlertDialog at each multiple of their own case count and
 * record the user's choice through SettingsHelper, and inviteFriends builds the share intent the
 * invite dialog launches.
 */
package com.norrerix.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;

import com.norrerix.prognosis.R;
import com.norrerix.prognosis.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class FirstTimeRunHelper {

	private Context context;
	/**
	 * Set only in checkFirstTime, so copyAssets and copyFilesToSDCard depend on that call having
	 * run first.
	 */
	private FileHelper fileHelper;
	private SettingsHelper settingsHelper;

	/**
	 * Upgrades from a stored version that compareVersions ranks below this one drop the cases file
	 * so a fresh copy is installed.
	 */
	private static final String LANGUAGES_VERSION = "4.2";
	
	/**
	 * Status values as stored in the old "results" preferences; transferResults matches stored
	 * ints against these resource ids to map them to scores.
	 */
	public static final int DONE_WELL = R.drawable.abc_ic_menu_cut_mtrl_alpha;
	public static final int DONE_OK = R.drawable.abc_ic_go_search_api_mtrl_alpha;
	public static final int DONE_POORLY = R.drawable.abc_ic_menu_copy_mtrl_am_alpha;
	
	public FirstTimeRunHelper(Context c) {
		this.context = c;
		this.settingsHelper = new SettingsHelper(c);
	}

	/**
	 * Order matters: migration and version handling may delete the cases file, and the existence
	 * check further down then reinstalls it from assets or from the internal directory.
	 */
	public void checkFirstTime() throws Exception {

		this.fileHelper = new FileHelper(this.context);
		SharedPreferences mPrefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		
		if (!mPrefs.contains("last_version")) { // no stored version yet, transfer from old prefs if present
			// The cases file existing without a stored version means data from the old layout;
			// after its results and survey are copied into the new preferences, every entry in the
			// files directory is deleted so the step below restores fresh files.
			if (this.fileHelper.fileExists(this.context.getString(R.string.cases_file))) {
				this.transferResults();
				this.transferSurvey();
				File dir = this.fileHelper.getFilesDirectory();
				if (dir.isDirectory()) {
					String[] files = dir.list();
					for (int i = 0; i < files.length; i++) {
						new File(dir, files[i]).delete();
					}
				}
			}
			this.settingsHelper.resetRatingDialog();		
			ed.putString("last_version", Utils.getVersionName());
			ed.commit();
		} else if (!mPrefs.getString("last_version", "1.0").equals(Utils.getVersionName())) {
			this.settingsHelper.resetRatingDialog();
			// When compareVersions ranks the stored version below LANGUAGES_VERSION, the cases
			// file is removed and an existing synced flag is set false, so the data is reinstalled
			// and synced again.
			if (Utils.compareVersions(mPrefs.getString("last_version", "1.0"), LANGUAGES_VERSION) < 0) {
				this.fileHelper.removeFile(this.context.getString(R.string.cases_file));
				if (mPrefs.contains("synced")) {
					ed.putBoolean("synced", false);
				}
			}
			ed.putString("last_version", Utils.getVersionName());			
			ed.commit();			
		}
		
		SharedPreferences mLPrefs = this.context.getSharedPreferences("languages", Context.MODE_PRIVATE);
		// Language flags are seeded once, keyed on the absence of "en": English is enabled, and
		// Spanish too when the device locale language is "es".
		if (!mLPrefs.contains("en")) {
			this.settingsHelper.setLanguageStatus("en", true);
			if (Locale.getDefault().getLanguage().equals("es")) {
				this.settingsHelper.setLanguageStatus("es", true);
			}
		}
		
		// On external installs whose data is still internal, files are copied over from the
		// internal directory; otherwise the bundled assets are copied.
		if (!this.fileHelper.fileExists(this.context.getString(R.string.cases_file))) {
			if (this.fileHelper.movedToSDCard()) {
			    this.copyFilesToSDCard();
			} else {
			    this.copyAssets();
			}
		}

		if (!mPrefs.contains("case_modification_checked_time")) {
			// Stored in seconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123.
			long time = Calendar.getInstance().getTime().getTime() / 1000L;
			ed.putLong("case_modification_checked_time", time);
			ed.commit();
		}
		
	}

	private void transferSurvey() {
		
		SharedPreferences old_prefs = this.context.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences new_prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = new_prefs.edit();

		String[] userSpecialty = this.context.getResources().getStringArray(R.array.userSpecialty);
    		String[] userSpecialtyKeywords = this.context.getResources().getStringArray(R.array.userSpecialtyKeywords);
    		String[] userSpecialtyCodes = this.context.getResources().getStringArray(R.array.userSpecialtyCodes);
		
		// The email is put before the specialty lookup; an unmatched specialty gives index -1,
		// whose array access throws into the catch, and the commit below still saves what was put
		// before it.
		if (old_prefs.getBoolean("survey_done", false)) {
			try {
				JSONObject survey = new JSONObject(old_prefs.getString("survey", "{}"));
				ed.putString("email", survey.getString("email"));
				String specialty = survey.getString("specialty");
				// Specialty is matched by its exact text, and its position selects the matching
				// entries from the parallel keyword and code arrays.
				int specialty_index = Arrays.asList(userSpecialty).indexOf(specialty);
				ed.putString("user_specialty", userSpecialty[specialty_index]);
				ed.putString("targeting_keywords", userSpecialtyKeywords[specialty_index]);
				ed.putString("targeting_specialty", userSpecialtyCodes[specialty_index]);
				ed.putBoolean("settings_saved", true);
				ed.putBoolean("synced", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ed.commit();
		
	}
	
	private void transferResults() {

		SharedPreferences old_prefs = this.context.getSharedPreferences("results", Context.MODE_PRIVATE);
		SharedPreferences new_prefs = this.context.getSharedPreferences("case_scores", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = new_prefs.edit();
		
		// Every key of the old store is visited; a value that is not an int makes getInt throw,
		// which is logged and skipped.
		Object[] keys = old_prefs.getAll().keySet().toArray();

		for (int i = 0; i < keys.length; i++) {
			try {
				int status = old_prefs.getInt((String)keys[i], -1);
				int score = -1;
				// Old status ids map to scores 7, 4 and 3; any other value keeps -1 and fails the
				// score > 0 test, so it is not written.
				if (status == FirstTimeRunHelper.DONE_WELL) { score = 7;
				} else if (status == FirstTimeRunHelper.DONE_OK) { score = 4;
				} else if (status == FirstTimeRunHelper.DONE_POORLY) { score = 3; }
				if (score > 0) {
					ed.putInt((String)keys[i], score);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		ed.commit();
		
	}

	private void copyAssets() throws Exception {
    		AssetManager assetManager = this.context.getAssets();
    		// Images are flattened into the files directory under their bare names, then the cases
    		// file is copied from the asset root under the same resource name.
    		String[] files = assetManager.list("case-images");
   		for (int i = 0; i < files.length; i++) {
   			InputStream ins = assetManager.open("case-images/" + files[i]);
   			this.fileHelper.writeFile(files[i], ins); 
    		}
    		InputStream ins = assetManager.open(this.context.getString(R.string.cases_file));
    		this.fileHelper.writeFile(this.context.getString(R.string.cases_file), ins);
	}

	private void copyFilesToSDCard() throws Exception {
	    // Copies each internal entry to the same name under the external base path; the internal
	    // copies are left in place.
	    String[] files = this.context.getFilesDir().list();
	    for (int i = 0; i < files.length; i++) {
		InputStream ins = new FileInputStream(this.context.getFilesDir() + "/" + files[i]);
		this.fileHelper.writeFile(files[i], ins); 
	    }	    
	}
	
	private static final int INVITE_CASES_COUNT = 7;
	
	public void checkInviteFriends(final CasesListManager casesListManager) {
		
		final String app_name = this.context.getString(R.string.app_name);
		final int playedCasesCount = casesListManager.getPlayedCasesCount();
		
		// Fires at 7, 14, 21 played cases and so on, unless SettingsHelper reports the prompt
		// already shown for this count; 10 gives 10 % 7 = 3, so nothing shows.
		if ((playedCasesCount >= INVITE_CASES_COUNT) && (playedCasesCount % INVITE_CASES_COUNT == 0) && (!this.settingsHelper.invitedShown(playedCasesCount))) {
			
			new AlertDialog.Builder(this.context)
				.setMessage(String.format(this.context.getString(R.string.invite_alert), app_name))
				.setPositiveButton(this.context.getString(R.string.invite_friends), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Accepting opens the share sheet and records the invite as true; "don't
						// show" records false, and "remind later" stores the current played count.
						FirstTimeRunHelper.this.inviteFriends(app_name, casesListManager.getCasesCount());
						FirstTimeRunHelper.this.settingsHelper.setInvited(true);
						dialog.dismiss();
					}
				})
				.setNegativeButton(this.context.getString(R.string.dont_show), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FirstTimeRunHelper.this.settingsHelper.setInvited(false);
						dialog.dismiss();
					}
				})
				.setNeutralButton(this.context.getString(R.string.remind_later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FirstTimeRunHelper.this.settingsHelper.setInviteRemindLater(playedCasesCount);
						dialog.dismiss();
					}
				})
				.show();
		}
		
	}

	/**
	 * The invite text receives, in order, the app name, the total case count and the three link
	 * strings read from resources.
	 */
	public void inviteFriends(String app_name, int casesCount) {
		String app_site = this.context.getString(R.string.app_site);
		String itunes_url = this.context.getString(R.string.itunes_url);
		String android_url = this.context.getString(R.string.android_url);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(this.context.getString(R.string.invite_subject), app_name));
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(this.context.getString(R.string.invite_text), app_name, casesCount, app_site, itunes_url, android_url));
	    // Wrapping in a chooser lets the user pick any app that handles ACTION_SEND with plain
	    // text.
	    this.context.startActivity(Intent.createChooser(emailIntent, this.context.getString(R.string.invite_friends)));		
	}
	
	private static final int RATE_APP_CASES_COUNT = 5;
	
	public void checkRateApp(final CasesListManager casesListManager) {
		final String app_name = this.context.getString(R.string.app_name);
		final int playedCasesCount = casesListManager.getPlayedCasesCount();
		// Same rule as the invite prompt with a step of 5: 5, 10, 15 played cases and so on.
		if ((playedCasesCount >= RATE_APP_CASES_COUNT) && (playedCasesCount % RATE_APP_CASES_COUNT == 0) && (!this.settingsHelper.ratedShown(playedCasesCount))) {
			new AlertDialog.Builder(this.context)
				.setMessage(String.format(this.context.getString(R.string.rate_alert), app_name))
				.setPositiveButton(this.context.getString(R.string.rate_app), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If starting the primary rating URL throws, for example when no
							// activity can handle it, the backup URL is tried; the prompt is
							// marked rated either way.
							FirstTimeRunHelper.this.context.startActivity(new Intent(Intent.ACTION_VIEW, 
					            Uri.parse(FirstTimeRunHelper.this.context.getString(R.string.rate_url))));
						} catch (Exception e) {
							e.printStackTrace();
							try {
								FirstTimeRunHelper.this.context.startActivity(new Intent(Intent.ACTION_VIEW,
								    Uri.parse(FirstTimeRunHelper.this.context.getString(R.string.rate_backup_url))));
							} catch (Exception e1) {
							    e1.printStackTrace();
							}
						}
						FirstTimeRunHelper.this.settingsHelper.setRated(true);
						dialog.dismiss();
					}
				})
				.setNegativeButton(this.context.getString(R.string.dont_show), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FirstTimeRunHelper.this.settingsHelper.setRated(false);
						dialog.dismiss();
					}
				})
				.setNeutralButton(this.context.getString(R.string.remind_later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FirstTimeRunHelper.this.settingsHelper.setRateRemindLater(playedCasesCount);
						dialog.dismiss();
					}
				})
				.show();
		}		
	}
	
	private static final int SETTINGS_CASES_COUNT = 3;
	
	public void checkSettings(CasesListManager casesListManager) {
	    final int playedCasesCount = casesListManager.getPlayedCasesCount();		
	    // Shown at 3, 6, 9 played cases for as long as settings are not saved; the only button is
	    // OK, which opens the Settings screen.
	    if ((playedCasesCount >= SETTINGS_CASES_COUNT) && (playedCasesCount % SETTINGS_CASES_COUNT == 0) && ((!this.settingsHelper.isSettingsSaved()))) {
		new AlertDialog.Builder(this.context)
		    .setMessage(this.context.getString(R.string.settings_alert))
		    .setPositiveButton(this.context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    Intent intent = new Intent(FirstTimeRunHelper.this.context, Settings.class);
			    FirstTimeRunHelper.this.context.startActivity(intent);
			    dialog.dismiss();				
			}
		    })
		.show();
	    }
	}
	
}
