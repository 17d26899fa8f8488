/*
 * Holds the cases list read from the cases file and answers questions about it, while played
 * scores and download flags live in the "case_scores" and "case_downloads" preferences. Downloads
 * in progress are tracked only in an in-memory map per instance, so separate instances do not see
 * each other's flags.
 */
package com.norrerix.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerix.prognosis.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasesListManager {
	
	/**
	 * Score thresholds and result codes: getCaseResult returns DONE_WELL, DONE_OK or DONE_POORLY
	 * by comparing a stored score with the first two, and NOT_PLAYED when none is stored.
	 */
	public static final int NOT_PLAYED = -10;
	public static final int DONE_OK = 4;
	public static final int DONE_WELL = 7;
	public static final int DONE_POORLY = 0;
	
	private JSONArray casesArray;
	private Context context;
	private HashMap<String, Boolean> downloadingCases;
	private FileHelper fileHelper;
	private boolean refreshed;
	
	public CasesListManager(Context c) {
		context = c;
		downloadingCases = new HashMap<String, Boolean>();
		fileHelper = new FileHelper(c);
		refreshCases();
		// Cleared after the initial load, so refreshed reports true only after a later successful
		// refreshCases.
		setRefreshed(false);
	}
	
	public void refreshCases() {
		try {
			// On failure casesArray keeps its previous value, null on first load, and refreshed is
			// not set.
			casesArray = fileHelper.readJSONArray(context.getString(R.string.cases_file));
			setRefreshed(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getCaseData(String filename) {
		JSONObject obj;
		try {
			for(int i=0; i<casesArray.length(); i++) {
				obj = casesArray.getJSONObject(i);
				if(obj.getString("filename").equals(filename)) {
					return obj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONArray getCasesList() {
		return casesArray;
	}
	
	public int getCasesCount() {
		return casesArray.length();
	}
	
	public int getPlayedCasesCount() {
		SharedPreferences mPrefs = context.getSharedPreferences("case_scores", Context.MODE_PRIVATE);
		// Counts every stored score, one entry per played case file.
		return mPrefs.getAll().size();
	}
		
	public JSONObject getAllScores() {
		SharedPreferences mPrefs = context.getSharedPreferences("case_scores", Context.MODE_PRIVATE);
		return new JSONObject(mPrefs.getAll());
	}
		
	public int getLastCaseID() {
		int id;
		try {
			// An empty array asks for index -1, which throws, so the id becomes 0.
			JSONObject lastJsonObject = casesArray.getJSONObject(casesArray.length()-1);
			id = lastJsonObject.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
			id = 0;
		} 
		return id;
	}
	
	public void addCase(JSONObject newCase) {
		casesArray.put(newCase);
	}

	public boolean isDownloaded(String filename) {
		SharedPreferences mPrefs = context.getSharedPreferences("case_downloads", Context.MODE_PRIVATE);
		boolean isDownloaded = mPrefs.getBoolean(filename, false);
		if(isDownloaded) {
			// A stored flag is trusted only if the file still exists.
			isDownloaded = fileHelper.fileExists(filename);
		}
		return isDownloaded;
	}
	
	public int getCaseResult(String filename) {
		SharedPreferences mPrefs = context.getSharedPreferences("case_scores", Context.MODE_PRIVATE);
		if(mPrefs.contains(filename)) {
			int score = mPrefs.getInt(filename, NOT_PLAYED);
			// Example: a stored 5 returns DONE_OK and a stored 3 returns DONE_POORLY.
			if(score >= DONE_WELL) {
				return DONE_WELL;
			}else if (score >= DONE_OK) {
				return DONE_OK;
			}else {
				return DONE_POORLY;
			}
		}
		return NOT_PLAYED;
	}
	
	public void setDownloaded(String file) {
		SharedPreferences mPrefs = context.getSharedPreferences("case_downloads", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(file, true);
		ed.commit();
	}
	
	public void setDownloading(String file, boolean flag) {
		if(flag) {
			downloadingCases.put(file, true);
		}else {
			downloadingCases.remove(file);
		}
	}
	
	public boolean isDownloading(String file) {
		return downloadingCases.containsKey(file);
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}
}
